package pe.cyvorio.rindeboleta.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN glue for the app's host, Robolectric: starts the stand-in backend once per JVM on
 * loopback and points Config.BASE_URL at it (system property rindeboleta.base_url), and lets
 * Retrofit deliver its callbacks on the main looper as it does on a device.
 */
public final class Host {

    private static StubServer servidor;
    private static int puerto = Integer.getInteger("stub.port", 0);

    private Host() {}

    /**
     * Call before any app code reads Config. Port from stub.port (0: a free one).
     */
    public static synchronized StubServer servidor() throws IOException {
        if (servidor == null) {
            plataformaAndroid();
            servidor = new StubServer(puerto, Paths.get("stubs/seed.json"), Clock.systemDefaultZone());
            puerto = servidor.port();
            System.setProperty("rindeboleta.base_url", "http://127.0.0.1:" + puerto + "/");
        }
        return servidor;
    }

    /**
     * Takes the backend down, as a lost network would; the next servidor() brings it back on the
     * same port.
     */
    public static synchronized void apagar() {
        servidor.stop();
        servidor = null;
    }

    /**
     * Puts the device on a validated network, which WorkManager's network constraint asks for.
     */
    public static void enLinea(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities red = ShadowNetworkCapabilities.newInstance();
        shadowOf(red).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(red).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), red);
    }

    /**
     * Retrofit picks its Android platform (callbacks posted to the main looper) only when
     * java.vm.name says Dalvik, which the JVM under Robolectric does not: say it while Retrofit's
     * Platform class initialises, then restore the real name.
     */
    private static void plataformaAndroid() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * Runs the main looper until the condition holds, as the device would while network and
     * database threads answer; fails after 15 seconds.
     */
    public static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) throw new AssertionError("La condición no se cumplió a tiempo");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
