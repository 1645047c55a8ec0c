/*
 * Checked exception for an environment variable whose value could not be converted to its field's
 * type; it carries that variable's annotation.
 */
package uz.yt.eimzo.dsv.server.exception;

import uz.yt.eimzo.dsv.server.annotation.EnvVar;

public class EnvVarFormatException extends Exception {
    private EnvVar envVar;

    public EnvVarFormatException(EnvVar envVar) {
        super();
        this.envVar = envVar;
    }

    public EnvVarFormatException(EnvVar envVar, String message, Throwable cause) {
        super(message, cause);
        this.envVar = envVar;
    }

    public EnvVar getEnvVar() {
        return envVar;
    }
    
}
