package pe.cyvorio.rindeboleta;

public class Config {
    /**
     * Retrofit requires a base URL ending in "/". The URLs below build on it. The system property
     * rindeboleta.base_url points it at another backend, such as the stand-in server on this machine.
     */
    public static final String BASE_URL = System.getProperty("rindeboleta.base_url", "https://app.service.example/");
    public static final String BRIDGE_URL = BASE_URL + "app-bridge";
    public static final String HOME_URL = BASE_URL + "dashboard";
    public static final String USER_AGENT = "RindeBoleta-Android/1.1";
    public static final String NGROK_HEADER_VALUE = "69420";

    public static final String PREFS_NAME = "RindeBoletaPrefs";
    public static final String KEY_TOKEN = "user_token";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_IS_LOGGED_IN = "is_logged_in";
}
