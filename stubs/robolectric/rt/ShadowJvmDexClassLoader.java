// Stand-in (test host): lets DexClassLoader load the plugin apk's JVM .class files under Robolectric,
// whose DexFile natives are no-ops. Registered for every run in src/test/resources/robolectric.properties.
package rt;

import dalvik.system.BaseDexClassLoader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test-only shadow: makes DexClassLoader/PathClassLoader (both go through BaseDexClassLoader's
 * 6-arg constructor) load ordinary JVM .class files from the jar/zip/apk given as dexPath.
 *
 * findClass() reads "a/b/C.class" from the zip(s) and defines it IN the DexClassLoader itself
 * (so c.getClassLoader() == the DexClassLoader), using a private Lookup on BaseDexClassLoader to
 * reach the protected ClassLoader.defineClass — no --add-opens needed.
 * Resources (getResource/getResourceAsStream) are served by a parent-less URLClassLoader.
 */
@Implements(value = BaseDexClassLoader.class, isInAndroidSdk = false)
public class ShadowJvmDexClassLoader {
  @RealObject private BaseDexClassLoader realObject;
  private final List<File> zips = new ArrayList<>();
  private URLClassLoader resources;

  private static final MethodHandle DEFINE_CLASS;
  static {
    try {
      MethodHandles.Lookup l = MethodHandles.privateLookupIn(BaseDexClassLoader.class, MethodHandles.lookup());
      DEFINE_CLASS = l.findVirtual(ClassLoader.class, "defineClass",
          MethodType.methodType(Class.class, String.class, byte[].class, int.class, int.class));
    } catch (ReflectiveOperationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * librarySearchPath, both shared library loader arrays and isTrusted are ignored in this shadow;
   * Android's BaseDexClassLoader keeps the library path for findLibrary.
   */
  @Implementation
  protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
      ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted) {
    List<URL> urls = new ArrayList<>();
    if (dexPath != null) {
      for (String p : dexPath.split(File.pathSeparator)) {
        if (p.isEmpty()) continue;
        File f = new File(p);
        zips.add(f);
        try { urls.add(f.toURI().toURL()); } catch (MalformedURLException e) { throw new IllegalArgumentException(e); }
      }
    }
    resources = new URLClassLoader(urls.toArray(new URL[0]), null);
  }

  @Implementation
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    String entry = name.replace('.', '/') + ".class";
    for (File f : zips) {
      try (ZipFile z = new ZipFile(f)) {
        ZipEntry e = z.getEntry(entry);
        if (e == null) continue;
        byte[] b;
        try (InputStream in = z.getInputStream(e)) { b = in.readAllBytes(); }
        return (Class<?>) DEFINE_CLASS.invoke(realObject, name, b, 0, b.length);
      } catch (IOException e) {
        // unreadable entry: try the next zip
      } catch (LinkageError | ClassNotFoundException e) {
        throw e;
      } catch (Throwable t) {
        throw new ClassNotFoundException(name, t);
      }
    }
    throw new ClassNotFoundException("Didn't find class \"" + name + "\" in " + zips + " (ShadowJvmDexClassLoader)");
  }

  @Implementation
  protected URL findResource(String name) {
    return resources.findResource(name);
  }

  @Implementation
  protected Enumeration<URL> findResources(String name) {
    try { return resources.findResources(name); } catch (IOException e) { return Collections.emptyEnumeration(); }
  }

  @Implementation
  protected String findLibrary(String name) {
    return null;
  }

  @Implementation
  public String toString() {
    return "ShadowedBaseDexClassLoader" + zips;
  }
}
