/*
 * Reads environment variables into the annotated fields of an instance's runtime class and
 * converts each value to its field's type. The constructor collects the annotations once so that
 * describeEnvVars can list them. pickAll scans the fields again and writes the values. Call
 * pickAll before reading any annotated field, because until then each field keeps its initial
 * value.
 */
package uz.yt.eimzo.dsv.server.config;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import uz.yt.eimzo.dsv.server.annotation.EnvVar;
import uz.yt.eimzo.dsv.server.exception.EnvVarFormatException;
import uz.yt.eimzo.dsv.server.exception.EnvVarNotDefinedException;

public class EnvVarConfig {

    /**
     * Filled in getDeclaredFields order, which the platform leaves unspecified, so the order of
     * the listing can vary.
     */
    private List<EnvVar> envVars = new LinkedList<>();

    /**
     * Appends header exactly as given, then one line per variable. For example, prefix "  ",
     * colSep " - " and textOptional "(optional) " give "  PORT - (optional) Listen port".
     */
    public String describeEnvVars(String header, String prefix, String colSep, String textOptional) {
        StringBuilder sb = new StringBuilder();
        sb.append(header);
        for (EnvVar ev : envVars) {
            sb
                .append(prefix)
                .append(ev.name())
                .append(colSep)
                .append(ev.optional() ? textOptional : "")
                .append(ev.desc())
                .append("\n");
        }
        return sb.toString();
    }
    
    public EnvVarConfig() {
        // getDeclaredFields covers only the runtime class itself, so annotated fields inherited
        // from a superclass are neither listed nor filled.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            if(field.isAnnotationPresent(EnvVar.class)) {
                EnvVar ev = field.getAnnotation(EnvVar.class);
                envVars.add(ev);
            }
        }
    }

    public void pickAll() throws EnvVarNotDefinedException, EnvVarFormatException, IllegalAccessException {

        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            if(field.isAnnotationPresent(EnvVar.class)) {
                EnvVar ev = field.getAnnotation(EnvVar.class);
                String val = System.getenv(ev.name());
                // An empty value counts as unset, and an unset optional variable leaves the field
                // at its initial value.
                if (val != null && !val.isEmpty()) {
                    try {
                        boolean fa = field.isAccessible();
                        // Private fields need access turned on before set, and the previous flag
                        // is put back after a successful write.
                        field.setAccessible(true);
                        if (String.class.equals(field.getType())) {
                            field.set(this, val);
                        } else if (Integer.class.equals(field.getType())) {
                            field.set(this, Integer.valueOf(val));
                        } else if (Long.class.equals(field.getType())) {
                            field.set(this, Long.valueOf(val));
                        } else if (Short.class.equals(field.getType())) {
                            field.set(this, Short.valueOf(val));
                        } else if (Byte.class.equals(field.getType())) {
                            field.set(this, Byte.valueOf(val));
                        } else if (Double.class.equals(field.getType())) {
                            field.set(this, Double.valueOf(val));
                        } else if (Float.class.equals(field.getType())) {
                            field.set(this, Float.valueOf(val));
                        } else if (BigInteger.class.equals(field.getType())) {
                            field.set(this, new BigInteger(val));
                        } else if (URL.class.equals(field.getType())) {
                            field.set(this, new URL(val));
                        } else if (File.class.equals(field.getType())) {
                            field.set(this, new File(val));
                        } else {
                            // Any other type gets the raw string. A primitive field such as int
                            // fails here with IllegalArgumentException, which is reported as a
                            // format error.
                            field.set(this, val);
                        }
                        field.setAccessible(fa);
                    } catch (IllegalArgumentException | MalformedURLException ex) {
                        // NumberFormatException is an IllegalArgumentException, so PORT=80x for an
                        // Integer field surfaces as EnvVarFormatException carrying that variable's
                        // annotation.
                        throw new EnvVarFormatException(ev, ex.getMessage(), ex);
                    }
                } else if (!ev.optional()) {
                    // The scan stops at the first missing required variable, so fields after it
                    // stay unfilled.
                    throw new EnvVarNotDefinedException(ev);
                }
            }
        }

    }
    
}
