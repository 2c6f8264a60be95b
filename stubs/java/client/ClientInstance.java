// Stand-in for a Play services API client: its context, options and flag.
package client;

import android.content.Context;

import config.Flag;
import lazyinit.ClientOptions;

public class ClientInstance {
    public final Context context;
    public final ClientOptions options;
    public final Flag flag;

    public ClientInstance(Context context, ClientOptions options, Flag flag) {
        this.context = context;
        this.options = options;
        this.flag = flag;
    }
}
