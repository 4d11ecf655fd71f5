package net.qualeren;

import dalvik.system.BaseDexClassLoader;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for ART's dex loading on the JVM: a dex class loader finds, after its parent, the JVM class files that an
 * apk carries, defined from the apk itself (other classes come from the test's sandbox, as the boot path would).
 */
@Implements(BaseDexClassLoader.class)
public class ShadowApkClassLoader {
    @RealObject
    private BaseDexClassLoader real;
    private ClassLoader apkClasses;

    @Implementation
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        if (apkClasses == null) {
            java.util.List<String> paths = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "pathList"), "getDexPaths");
            final File apk = new File(paths.get(0));
            apkClasses = new ClassLoader(ShadowApkClassLoader.class.getClassLoader()) {
                @Override
                protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                    synchronized (getClassLoadingLock(n)) {
                        Class<?> c = findLoadedClass(n);
                        if (c != null) {
                            return c;
                        }
                        try (ZipFile zip = new ZipFile(apk)) {
                            ZipEntry entry = zip.getEntry(n.replace('.', '/') + ".class");
                            if (entry == null) {
                                return super.loadClass(n, resolve);
                            }
                            try (DataInputStream in = new DataInputStream(zip.getInputStream(entry))) {
                                byte[] b = new byte[(int) entry.getSize()];
                                in.readFully(b);
                                return defineClass(n, b, 0, b.length);
                            }
                        } catch (IOException e) {
                            throw new ClassNotFoundException(n, e);
                        }
                    }
                }
            };
        }
        return apkClasses.loadClass(name);
    }
}
