package pluginloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles plugins from Java source code at run time, against the class path of the running program, and
 * instantiates them.
 */
public class PluginLoader {
	/**
	 * Raised if source code does not compile or holds no class of the requested type.
	 */
	public static class LoadingException extends Exception {
		/**
		 * Creates the exception.
		 *
		 * @param message
		 * 		why loading has failed
		 */
		public LoadingException(final String message) {
			super(message);
		}
	}

	/**
	 * Compiles the given source code and creates an instance of the class in it that implements the given type.
	 *
	 * @param sourceCode
	 * 		java source code
	 * @param type
	 * 		type the plugin implements
	 * @param <T>
	 * 		type the plugin implements
	 *
	 * @return new instance of the plugin, created by its constructor without arguments
	 *
	 * @throws LoadingException
	 * 		raised if the source code does not compile or holds no such class
	 */
	public <T> T load(final String sourceCode, final Class<T> type) throws LoadingException {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		Map<String, ByteArrayOutputStream> classFiles = new HashMap<>();
		JavaFileManager fileManager = new ForwardingJavaFileManager<>(
				compiler.getStandardFileManager(null, null, null)) {
			@Override
			public JavaFileObject getJavaFileForOutput(final Location location, final String className,
					final JavaFileObject.Kind kind, final FileObject sibling) {
				return new SimpleJavaFileObject(URI.create("class:///" + className), kind) {
					@Override
					public OutputStream openOutputStream() {
						return classFiles.computeIfAbsent(className, name -> new ByteArrayOutputStream());
					}
				};
			}
		};
		JavaFileObject source = new SimpleJavaFileObject(URI.create("source:///Plugin.java"),
				JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(final boolean ignoreEncodingErrors) {
				return sourceCode;
			}

			@Override
			public boolean isNameCompatible(final String simpleName, final Kind kind) {
				// the public class of the plugin may have any name
				return true;
			}
		};
		StringWriter messages = new StringWriter();
		List<String> options = List.of("-proc:none", "-classpath", System.getProperty("java.class.path"));
		// closing the file manager closes the jars of the class path it has opened
		try (fileManager) {
			if (sourceCode == null || !compiler.getTask(messages, fileManager, null, options, null, List.of(source))
											   .call()) {
				throw new LoadingException(String.format("Plugin does not compile: %s", messages));
			}
		} catch (IOException exception) {
			throw new LoadingException(String.format("Plugin does not compile: %s", exception.getMessage()));
		}
		ClassLoader classLoader = new ClassLoader(type.getClassLoader()) {
			@Override
			protected Class<?> findClass(final String name) throws ClassNotFoundException {
				ByteArrayOutputStream classFile = classFiles.get(name);
				if (classFile == null) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, classFile.toByteArray(), 0, classFile.size());
			}
		};
		for (String className : classFiles.keySet()) {
			try {
				Class<?> loadedClass = classLoader.loadClass(className);
				if (type.isAssignableFrom(loadedClass) && !Modifier.isAbstract(loadedClass.getModifiers())) {
					return type.cast(loadedClass.getDeclaredConstructor().newInstance());
				}
			} catch (ReflectiveOperationException | LinkageError exception) {
				throw new LoadingException(String.format("Plugin %s can't be created: %s", className, exception));
			}
		}
		throw new LoadingException(String.format("Source code holds no class implementing %s", type.getName()));
	}
}
