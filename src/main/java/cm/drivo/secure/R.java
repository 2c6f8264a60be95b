package cm.drivo.secure;

public final class R {
    private R() {}
}
