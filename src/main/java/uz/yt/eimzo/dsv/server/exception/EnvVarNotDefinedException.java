/*
 * Checked exception for a required environment variable that is unset or empty; it carries that
 * variable's annotation.
 */
package uz.yt.eimzo.dsv.server.exception;

import uz.yt.eimzo.dsv.server.annotation.EnvVar;

public class EnvVarNotDefinedException extends Exception {
    private EnvVar envVar;

    public EnvVarNotDefinedException(EnvVar envVar) {
        super();
        this.envVar = envVar;
    }

    public EnvVar getEnvVar() {
        return envVar;
    }
    
}
