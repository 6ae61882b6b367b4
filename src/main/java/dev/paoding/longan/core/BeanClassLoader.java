/*
 * Scans every .class resource on the whole classpath once and caches the loaded Class objects in a
 * static list. loadAllClass drives the scan: loadAllResource finds the files, and loadClass drops
 * listed library packages and nested class files. For each remaining file, loadClass reads the
 * class name from its metadata and loads the class without initializing it. Later calls return the
 * cached list.
 */
package dev.paoding.longan.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;

public class BeanClassLoader {

    private static final List<Class<?>> classList = new ArrayList<>();

    public static List<Class<?>> loadAllClass() {
        // An empty list triggers a scan, so if a scan finds no usable classes, every later call
        // scans again.
        if (classList.isEmpty() == true) {
            ClassLoader classLoader = BeanClassLoader.class.getClassLoader();
            MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(classLoader);
            try {
                Resource[] resources = loadAllResource(classLoader);
                for (Resource resource : resources) {
                    Class<?> clazz = loadClass(classLoader, readerFactory, resource);
                    if (clazz != null) classList.add(clazz);
                }
            } catch (IOException e) {
                // An I/O failure is only printed, and any classes added before it stay in the
                // returned list.
                e.printStackTrace();
            }
        }
        return classList;
    }

    private static Resource[] loadAllResource(final ClassLoader classLoader) throws IOException {
        ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver(classLoader);
        String packageSearchPath = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + "**/*.class";
        return resourcePatternResolver.getResources(packageSearchPath);
    }

    private static Class<?> loadClass(ClassLoader classLoader, MetadataReaderFactory readerFactory, Resource resource) {
        try {
            String fileName = resource.getURL().getFile();
            // Matching uses substrings of the URL path, so a name like Outer$Inner.class is
            // skipped along with the listed library packages.
            if (fileName.contains("org/springframework/") ||
                    fileName.contains("org/apache/") ||
                    fileName.contains("io/netty/") ||
                    fileName.contains("org/reactivestreams/") ||
                    fileName.contains("org/hamcrest/") ||
                    fileName.contains("!/reactor/") ||
                    fileName.contains("/ch/qos/") ||
                    fileName.contains("com/google/") ||
                    fileName.contains("org/checkerframework/") ||
                    fileName.contains("!/javax/") ||
                    fileName.contains("org/slf4j/") ||
                    fileName.contains("org/postgresql/") ||
                    fileName.contains("org/aopalliance/") ||
                    fileName.contains("org/junit/") ||
                    fileName.contains("!/junit/") ||
                    fileName.contains("io/lettuce/") ||
                    fileName.contains("com/zaxxer/") ||
                    fileName.contains("$")) {
                return null;
            }
            MetadataReader metadataReader = readerFactory.getMetadataReader(resource);
            String className = metadataReader.getClassMetadata().getClassName();
            // Passing initialize=false loads the class without running its static initializers.
            return Class.forName(className, false, classLoader);
        } catch (NoClassDefFoundError | IOException | ClassNotFoundException ignore) {
            // A class whose dependencies cannot be resolved, or a resource that cannot be read,
            // yields null and is left out of the list.
            return null;
        }
    }
}
