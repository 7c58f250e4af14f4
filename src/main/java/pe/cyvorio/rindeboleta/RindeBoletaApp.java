package pe.cyvorio.rindeboleta;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Lets WorkManager initialise itself on first use with the default configuration, since the
 * manifest carries no androidx.startup provider for it.
 */
public class RindeBoletaApp extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
