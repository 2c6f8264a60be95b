// Stand-in for Firebase measurement's delayed runnable: posts the frontend's trigger retry on the service handler.
package measurement;

public final class DelayedTask implements Runnable {
    private final MeasurementFrontend frontend;
    private final MeasurementService service;
    private final int kind;

    public DelayedTask(MeasurementFrontend frontend, MeasurementService service, int kind) {
        this.frontend = frontend;
        this.service = service;
        this.kind = kind;
    }

    public void schedule(long delayMs) {
        service.handler.removeCallbacks(this);
        service.handler.postDelayed(this, delayMs);
    }

    @Override
    public void run() {
        frontend.retries++;
    }
}
