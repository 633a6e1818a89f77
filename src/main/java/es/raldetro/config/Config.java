/*
 * Holds the app version and every server address the client calls, each built once by appending a
 * fixed path to a single base address, so all endpoints and image folders move together when the
 * base changes.
 */
package es.raldetro.config;

/**
 * App version and the addresses of the clinic's server. Every address hangs from one base
 * address, read from the system property "myveterinary.server"; by default the stub server on
 * this machine.
 */
public class Config {

    public static final String VERSION = "1.0";

    public static final String SERVER_URL = System.getProperty("myveterinary.server", "http://127.0.0.1:8765/");

    public static final String LOGIN_URL_TOTAL = SERVER_URL + "login";
    public static final String TOKEN_URL = SERVER_URL + "token";
    public static final String TOKEN_ACTUALIZA_URL = SERVER_URL + "token_actualiza";
    public static final String BADGES_ANDROID_URL = SERVER_URL + "badges";
    public static final String BAJA_URL = SERVER_URL + "baja";
    public static final String CONTACTO_URL = SERVER_URL + "contacto";
    public static final String ENVIAR_PASS = SERVER_URL + "enviar_pass";
    public static final String MASCOTA_PEDIRCITA_URL = SERVER_URL + "pedir_cita";
    public static final String MIPERFIL_URL = SERVER_URL + "miperfil";
    public static final String NUEVA_CLINICA = SERVER_URL + "nueva_clinica";
    public static final String TARJETAS_URL = SERVER_URL + "tarjetas";
    public static final String TARJETAS_ENVIAR_URL = SERVER_URL + "tarjetas_enviar";
    public static final String TARJETAS_IMAGEN_UPLOAD_URL = SERVER_URL + "imagen_upload";

    /**
     * These folders end in a slash; callers append a stored file name to them, such as a pet's
     * Imagen.
     */
    public static final String IMAGEN_CLINICA_URL = SERVER_URL + "img/clinicas/";
    public static final String MASCOTA_IMAGEN_URL = SERVER_URL + "img/mascotas/";
    public static final String MASCOTA_NOTICIAS_IMAGEN_URL = SERVER_URL + "img/noticias/";
    public static final String TARJETAS_IMAGEN_URL = SERVER_URL + "img/tarjetas/";
}
