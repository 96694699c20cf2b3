package mapy;

/**
 * Vyjimka ohlasujici chybny klic
 * 
 */
public class BadKeyException extends Exception {
    private String response;

    /**
     * Konstruktor
     * 
     * @param response
     *            XML paket
     */
    public BadKeyException(String response) {
        this.response = response;
    }

    public String getMessage() {
        return response;
    }

    public String getResponse() {
        return response;
    }
}
