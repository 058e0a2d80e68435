/*
 * Reports whether the device currently has a connected network, asking the system connectivity
 * service through the application context.
 */
package app.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;

public class NetworkUtils {

    /**
     * True when the application's active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no default network at all.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
