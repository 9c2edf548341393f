/*
 * Shared test setup: initialise the utility library with the Robolectric application, make
 * ConnectivityManager report a connected Wi-Fi network, and start the local servers. It also
 * builds IM server lists from short "protocol@ip:port" strings, writing them as JSON and parsing
 * that with Gson.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.blankj.utilcode.util.Utils;
import com.dradario.network.entity.IMServerListEntity;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers: the app context, a connected network, the server stand-in, and IM server lists.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void setUp() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo.getTypeName returns this field, so setting it makes the network read as
        // "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        StandInServer.startOnce();
    }

    /** A list with one active server per "protocol@ip:port" entry. */
    public static IMServerListEntity list(String... servers) {
        StringBuilder json = new StringBuilder("{\"imServers\":[");
        for (int i = 0; i < servers.length; i++) {
            String[] parts = servers[i].split("[@:]");
            // The ids run "s0", "s1" and so on in argument order, and every server gets weight
            // 100. The port is written unquoted, so it must be digits to parse as a number.
            json.append(i > 0 ? "," : "").append("{\"serverId\":\"s").append(i).append("\",\"ip\":\"").append(parts[1])
                    .append("\",\"port\":").append(parts[2]).append(",\"weight\":100,\"active\":true,\"protocols\":[\"")
                    .append(parts[0]).append("\"]}");
        }
        return new Gson().fromJson(json.append("]}").toString(), IMServerListEntity.class);
    }
}
