package net;

/** A call to the server: method, path and body. */
public final class Request {
    public final String method;
    public final String path;
    public final Object body;

    public Request(String method, String path, Object body) {
        this.method = method;
        this.path = path;
        this.body = body;
    }
}
