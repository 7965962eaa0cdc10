package com.sun.faces.config;

import com.sun.faces.application.JrApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Reaches a javax or a jakarta FacesContext through reflection, so the reload code runs with
 * either faces API. T is the type of the wrapped faces context.
 */
public class FacesContextAccess<T> {

    private final T facesContext;

    /**
     * The API's FacesContext class (javax.faces.context or jakarta.faces.context), which holds
     * the static current instance.
     */
    private final Class<?> facesContextClass;

    private FacesContextAccess(T facesContext, Class<?> facesContextClass) {
        this.facesContext = facesContext;
        this.facesContextClass = facesContextClass;
    }

    public static FacesContextAccess<?> lookupFacesContextAccess(Object facesContext) {
        Class<?> c = facesContext.getClass();
        while (c != null && !c.getName().endsWith(".faces.context.FacesContext")) {
            c = c.getSuperclass();
        }
        return new FacesContextAccess<Object>(facesContext, c);
    }

    public T getFacesContext() {
        return facesContext;
    }

    /**
     * Null when the external context's context is not a servlet context the host integrates with.
     */
    public RebelServletContext getServletContext() {
        Object context = invoke(getExternalContext(), "getContext");
        return context instanceof RebelServletContext ? (RebelServletContext) context : null;
    }

    /**
     * Null when the application is not Mojarra's patched one, for example when it is wrapped.
     */
    public JrApplication getJrApplication() {
        Object application = invoke(facesContext, "getApplication");
        return application instanceof JrApplication ? (JrApplication) application : null;
    }

    public Object getCurrentInstance() {
        return invoke(null, method(facesContextClass, "getCurrentInstance"));
    }

    public void setCurrentInstance(Object context) {
        invoke(null, method(facesContextClass, "setCurrentInstance", facesContextClass), context);
    }

    /**
     * A new InitFacesContext for the servlet context of the wrapped faces context.
     */
    public InitFacesContext createInitFacesContext() {
        Object sc = invoke(getExternalContext(), "getContext");
        for (Constructor<?> c : InitFacesContext.class.getConstructors()) {
            if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0].isInstance(sc)) {
                try {
                    return (InitFacesContext) c.newInstance(sc);
                } catch (Exception e) {
                    throw new IllegalStateException("Could not create InitFacesContext", e);
                }
            }
        }
        throw new IllegalStateException("No InitFacesContext constructor for " + sc);
    }

    public WebConfiguration getWebConfiguration() {
        Object externalContext = getExternalContext();
        for (Method m : WebConfiguration.class.getMethods()) {
            if (m.getName().equals("getInstance") && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0].isInstance(externalContext)) {
                return (WebConfiguration) invoke(null, m, externalContext);
            }
        }
        return null;
    }

    /**
     * Removes the key from the external context's application map and returns what it held.
     */
    @SuppressWarnings("unchecked")
    public <R> R getByRemoveFromExternalContext(String key) {
        Map<String, Object> applicationMap = (Map<String, Object>) invoke(getExternalContext(), "getApplicationMap");
        return (R) applicationMap.remove(key);
    }

    private Object getExternalContext() {
        return invoke(facesContext, "getExternalContext");
    }

    private static Object invoke(Object target, String methodName) {
        return invoke(target, method(target.getClass(), methodName));
    }

    private static Method method(Class<?> type, String name, Class<?>... parameterTypes) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new IllegalStateException("No method " + name + " in " + type);
    }

    private static Object invoke(Object target, Method method, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new IllegalStateException("Could not call " + method, e);
        }
    }
}
