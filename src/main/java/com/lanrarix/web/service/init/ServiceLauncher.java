package com.lanrarix.web.service.init;

import java.lang.reflect.Type;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.internal.inject.Injectee;
import org.glassfish.jersey.internal.inject.InjectionResolver;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import com.lanrarix.web.service.rest.converter.DocumentConverterRestfulService;
import com.lanrarix.web.service.rest.render.RenderRestfulService;

import jakarta.ejb.EJB;

/**
 * Starts the service: Jetty on the port from the settings, serving the Jersey resources.
 * The settings file may be given as the first argument.
 */
public class ServiceLauncher {

	public static void main(final String[] args) throws Exception {
		if (args.length > 0) {
			// Set before the first setting is read, because ServiceProperties loads its files once
			// and then keeps them.
			System.setProperty(ServiceProperties.SETTINGS_FILE_PROPERTY, args[0]);
		}
		// join blocks until the server stops, which keeps the process running.
		start(ServiceProperties.getInt("server.port", 8080)).join();
	}

	/** Starts the server on the port, 0 for any free one. */
	public static Server start(final int port) throws Exception {
		final ResourceConfig config = new ResourceConfig(RenderRestfulService.class, DocumentConverterRestfulService.class,
				MultiPartFeature.class);
		config.register(new AbstractBinder() {
			@Override
			protected void configure() {
				// Lets fields marked @EJB in the Jersey resources be filled by EjbResolver.
				bind(new EjbResolver());
			}
		});
		final ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
		final Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	/**
	 * Hands an @EJB field the bean the program creates: one instance of the field's class.
	 */
	private static class EjbResolver implements InjectionResolver<EJB> {
		/**
		 * Keyed by the field's type. Entries are never removed, so each bean lives as long as the
		 * resolver.
		 */
		private final java.util.Map<Type, Object> beans = new java.util.concurrent.ConcurrentHashMap<>();

		@Override
		public Object resolve(final Injectee injectee) {
			// computeIfAbsent creates at most one bean per type, even when several requests ask at
			// once, and every @EJB field of that type gets the same instance.
			return beans.computeIfAbsent(injectee.getRequiredType(), type -> {
				try {
					// The type must be a plain class with a no-argument constructor. A
					// parameterized field type is not a Class, so the cast fails.
					return ((Class<?>) type).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Unable to create " + type, e);
				}
			});
		}

		@Override
		public boolean isConstructorParameterIndicator() {
			return false;
		}

		@Override
		public boolean isMethodParameterIndicator() {
			return false;
		}

		@Override
		public Class<EJB> getAnnotation() {
			return EJB.class;
		}
	}
}
