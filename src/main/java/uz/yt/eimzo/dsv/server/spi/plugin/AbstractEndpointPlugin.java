/*
 * Base for endpoint plugins: stores the name, version, description and web context given by the
 * subclass, and receives the ServiceProvider later through setServiceProvider. At construction it
 * scans the concrete subclass by reflection for String-returning methods annotated with @Func,
 * turning each into a FuncDef with one ArgDef per parameter. getApiDoc renders these definitions
 * as plain-text documentation. Subclasses check arguments with isDefined and reach platform
 * services through serviceProvider, which is null until it is set.
 */
package uz.yt.eimzo.dsv.server.spi.plugin;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import uz.yt.eimzo.dsv.server.provider.ServiceProvider;
import uz.yt.eimzo.dsv.server.spi.plugin.annotation.Arg;
import uz.yt.eimzo.dsv.server.spi.plugin.annotation.Func;

public class AbstractEndpointPlugin implements EndpointPlugin {

    protected String name;
    protected String version;
    protected String description;
    protected String context;
    protected ServiceProvider serviceProvider;

    /**
     * Filled only in the constructor; getApiDoc lists functions in this order.
     */
    private final List<FuncDef> funcDefs;

    class ArgDef {
        String name;
        String description;
        boolean optional;

        public ArgDef(String name, String description, boolean optional) {
            this.name = name;
            this.description = description;
            this.optional = optional;
        }
    }

    class FuncDef {
        String name;
        String description;
        Method method;
        List<ArgDef> args;

        public FuncDef(String name, String description, Method method) {
            this.name = name;
            this.description = description;
            this.method = method;
            this.args = new LinkedList<>();
        }
    }

    public AbstractEndpointPlugin(String name, String version, String description, String context) {
        this.name = name;
        this.version = version;
        this.description = description;
        this.context = context;
        this.funcDefs = new LinkedList<>();
        // getClass() gives the runtime subclass even inside this constructor, so only methods
        // declared directly in that subclass are found, not inherited ones; Java does not fix the
        // order of the returned array.
        Method[] methods = getClass().getDeclaredMethods();
        for (Method m : methods) {
            // Methods with a @Func annotation but a non-String return type are skipped and never
            // appear in the API doc.
            if (m.getReturnType().equals(String.class) && m.isAnnotationPresent(Func.class)) {
                Func af = m.getAnnotation(Func.class);
                String funcName = m.getName();

                FuncDef fd = new FuncDef(funcName, af.desc(), m);
                this.funcDefs.add(fd);

                Annotation[][] paramAnnots = m.getParameterAnnotations();
                int p = 0;
                for (Annotation[] anns : paramAnnots) {
                    // Positional fallback name, e.g. the third parameter becomes "p2" if it has no
                    // @Arg.
                    ArgDef arg = new ArgDef("p" + p, "", false);
                    for (Annotation a : anns) {
                        // The last @Arg found on a parameter wins; other annotations such as
                        // @WebParam are ignored.
                        if (a.annotationType().equals(Arg.class)) {
                            arg.name = ((Arg) a).name();
                            arg.description = ((Arg) a).desc();
                            arg.optional = ((Arg) a).optional();
                        }
                    }
                    fd.args.add(arg);
                    p++;
                }
            }
        }
    }

    @Override
    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getContext() {
        return context;
    }

    @Override
    public String getApiDoc() {
        StringBuilder docBuilder = new StringBuilder();

        docBuilder.append("Плагин: ").append(name).append("\n");
        docBuilder.append("Версия: ").append(version).append("\n");
        docBuilder.append("Описание: ").append(description).append("\n");
        docBuilder.append("Веб-контекст: ").append(context).append("\n");

        int methodNumber = 0;

        // With no functions, the doc ends after the header plus one blank line.
        if (!funcDefs.isEmpty()) {
            docBuilder.append("Методы:").append("\n");
            for (Iterator<FuncDef> fi = funcDefs.iterator(); fi.hasNext(); ) {
                FuncDef fd = fi.next();
                docBuilder.append("\t").append(++methodNumber).append(". ").append(fd.description).append("\n\n");
                // For TsaProxy this produces "String getTimeStampTokenForSignature(String
                // signatureHex);".
                docBuilder.append("\t").append("String ").append(fd.name).append("(");
                if (!fd.args.isEmpty()) {
                    ArgDef arg;
                    for (Iterator<ArgDef> ai = fd.args.iterator(); ai.hasNext(); ) {
                        arg = ai.next();
                        // Every argument is printed as String, whatever the parameter's declared
                        // type.
                        docBuilder.append("String ").append(arg.name);
                        docBuilder.append(ai.hasNext() ? ", " : "");
                    }
                }
                docBuilder.append(");").append("\n\n");
                if (!fd.args.isEmpty()) {
                    docBuilder.append("\t").append("Аргументы: ").append("\n");
                    ArgDef arg;
                    for (Iterator<ArgDef> ai = fd.args.iterator(); ai.hasNext(); ) {
                        arg = ai.next();
                        docBuilder.append("\t\t").append(arg.name).append(" - ").append(arg.optional ? "(необязательный) " : "")
                                .append(arg.description).append("\n");
                    }
                }
                docBuilder.append("\n\n");
            }
        } else {
            docBuilder.append("\n");
        }

        return docBuilder.toString();
    }

    /**
     * Whitespace-only strings count as undefined, e.g. " \t" returns false.
     */
    protected boolean isDefined(String s) {
        return null != s && !s.trim().isEmpty();
    }

    /**
     * An empty array counts as undefined, just like null.
     */
    protected boolean isDefined(byte[] b) {
        return null != b && b.length > 0;
    }

    /**
     * Parses the encoded certificate bytes into a holder, then converts it with the platform JCA
     * provider, so serviceProvider must already be set.
     */
    private X509Certificate convert(byte[] cert) throws IOException, CertificateException {
        X509CertificateHolder certHolder = new X509CertificateHolder(cert);
        return new JcaX509CertificateConverter().setProvider(serviceProvider.getProvider()).getCertificate(certHolder);
    }
}
