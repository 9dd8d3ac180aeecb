package it.galtelio.mobile.android.riqrcode.util;

/**
 * Codici di errore restituiti dal servizio nel campo "codiceErrore". show indica se il messaggio
 * del servizio va mostrato all'utente.
 */
public enum ErrorCode {

    SESSION_EXPIRED("E01", true),
    DOCUMENT_NOT_FOUND("E02", true),
    INVALID_REQUEST("E03", false);

    private final String code;
    private final boolean show;

    ErrorCode(String code, boolean show) {
        this.code = code;
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }

    /**
     * Returns the constant for the service code, or null for a null or unknown code.
     */
    public static ErrorCode getError(String code) {
        if (code == null) {
            return null;
        }
        for (ErrorCode errorCode : values()) {
            if (errorCode.code.equals(code)) {
                return errorCode;
            }
        }
        return null;
    }
}
