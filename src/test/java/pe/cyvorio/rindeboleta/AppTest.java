/*
 * Base class for Robolectric tests that run the app against a local StubServer obtained from Host.
 * Before each test, the server clock is fixed at AHORA, the server is reset, and Host puts the
 * application online. After each test, the AppDatabase and WorkManager singletons are closed or
 * cleared by reflection, so the next test builds fresh ones. Helpers store a session, open
 * activities, wait for conditions, read toasts, dialogs and list rows, and call the server's /api/
 * scripts directly over HTTP.
 */
package pe.cyvorio.rindeboleta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import pe.cyvorio.rindeboleta.db.AppDatabase;
import pe.cyvorio.rindeboleta.stub.Host;
import pe.cyvorio.rindeboleta.stub.StubServer;

/**
 * The app on its host: the stand-in backend reset to its seed with its clock on a working
 * Wednesday at 08:10, and helpers to drive screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Default server time for every test; tests move it with reloj.
     */
    static final LocalDateTime AHORA = LocalDateTime.of(2026, 12, 16, 8, 10);

    StubServer servidor;
    Application app;

    @Before
    public void prepararServidor() throws IOException {
        servidor = Host.servidor();
        reloj(AHORA);
        servidor.reset();
        app = RuntimeEnvironment.getApplication();
        Host.enLinea(app);
    }

    /**
     * The process-wide database and WorkManager belong to this test's application only.
     */
    @After
    public void cerrarProceso() throws Exception {
        // Reflection reaches the private static INSTANCE; closing before nulling releases the open
        // database, so getInstance builds a new one for the next application.
        Field db = AppDatabase.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        if (db.get(null) != null) ((AppDatabase) db.get(null)).close();
        db.set(null, null);
        // Nulling both WorkManagerImpl static instances makes WorkManager initialise again with
        // the next test's application.
        for (String nombre : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field wm = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(nombre);
            wm.setAccessible(true);
            wm.set(null, null);
        }
    }

    /**
     * Runs database work off the main thread, where Room allows it, and returns its result.
     */
    <T> T enSegundoPlano(java.util.concurrent.Callable<T> trabajo) throws Exception {
        // A fresh single-thread executor per call. get() blocks the test until the work ends and
        // rethrows its failure wrapped in ExecutionException.
        java.util.concurrent.ExecutorService hilo = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            return hilo.submit(trabajo).get();
        } finally {
            hilo.shutdown();
        }
    }

    AppDatabase db() {
        return AppDatabase.getInstance(app);
    }

    void reloj(LocalDateTime t) {
        // The fixed instant is built in the system default zone, so the server sees the same local
        // time the test names.
        servidor.setClock(Clock.fixed(t.atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
    }

    void sesion(int userId, String nombre) {
        // commit() finishes before returning, so the session is stored before the next screen
        // opens.
        app.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(Config.KEY_USER_ID, userId)
                .putString(Config.KEY_USER_NAME, nombre)
                .putBoolean(Config.KEY_IS_LOGGED_IN, true)
                .commit();
    }

    <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        // setup() drives the activity through create, start and resume and makes it visible; a
        // given intent has its target set to clase.
        return Robolectric.buildActivity(clase, intent != null ? intent.setClass(app, clase) : new Intent(app, clase)).setup().get();
    }

    void esperar(BooleanSupplier condicion) {
        Host.esperar(condicion);
    }

    /**
     * The next screen the activity starts, once it has started one.
     */
    Intent siguiente(Activity actividad) {
        // Peeking first keeps the wait from consuming the intent; getNextStartedActivity then
        // removes it from the queue.
        esperar(() -> shadowOf(actividad).peekNextStartedActivity() != null);
        return shadowOf(actividad).getNextStartedActivity();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void esperarToast(String texto) {
        // Waits until the latest toast shows exactly this text.
        esperar(() -> texto.equals(toast()));
    }

    Dialog dialogo() {
        // Waits until the latest dialog is actually showing, not merely created.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Title and message of the dialog now showing.
     */
    String textoDialogo() {
        Dialog d = dialogo();
        TextView titulo = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView mensaje = d.findViewById(android.R.id.message);
        // A missing title or message view becomes an empty part, so a message-only dialog yields a
        // leading newline before the message.
        return (titulo != null ? titulo.getText() : "") + "\n" + (mensaje != null ? mensaje.getText() : "");
    }

    void pulsarEnDialogo(int boton) {
        ((androidx.appcompat.app.AlertDialog) dialogo()).getButton(boton).performClick();
        // Idling the main looper runs whatever the click posted before the test continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The first (or only) text field of the dialog now showing.
     */
    android.widget.EditText campoDelDialogo() {
        // Breadth-first walk from the dialog's decor view, so the EditText nearest the top of the
        // tree is returned; null when there is none.
        java.util.ArrayDeque<View> pendientes = new java.util.ArrayDeque<>();
        pendientes.add(dialogo().getWindow().getDecorView());
        while (!pendientes.isEmpty()) {
            View v = pendientes.poll();
            if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) pendientes.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }

    int filas(Activity a, int recyclerId) {
        RecyclerView rv = a.findViewById(recyclerId);
        // A list without an adapter counts as zero rows.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /**
     * Row `posicion` of the list as its adapter binds it.
     */
    @SuppressWarnings("unchecked")
    View fila(Activity a, int recyclerId, int posicion) {
        RecyclerView rv = a.findViewById(recyclerId);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        // Creates and binds a fresh holder instead of reading laid-out children, so rows that are
        // off screen can be checked too.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rv, adapter.getItemViewType(posicion));
        adapter.onBindViewHolder(holder, posicion);
        return holder.itemView;
    }

    String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /**
     * Asks the stand-in backend directly (GET without a body, POST with one), as another client would.
     */
    String llamar(String script, String json) throws IOException {
        Request.Builder req = new Request.Builder().url("http://127.0.0.1:" + servidor.port() + "/api/" + script);
        // A null json sends a GET; otherwise the text is POSTed as application/json.
        if (json != null) req.post(RequestBody.create(MediaType.parse("application/json"), json));
        try (okhttp3.Response r = new OkHttpClient().newCall(req.build()).execute()) {
            // The body is read inside try-with-resources, which closes the response afterwards.
            return r.body().string();
        }
    }
}
