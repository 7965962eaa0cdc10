/*
 * Rewrites a Mojarra facelet class at load time so that each facelet remembers the absolute path
 * it was loaded from, and resolves relative includes against that path. process first imports
 * packages for the injected source. It then adds the JrDefaultFacelet interface, backed by an
 * __originalPath field with a getter and a logging setter. Next it swaps the path passed to
 * resolveURL for one built from the original path. Last it adds a path-first include overload,
 * into which the String-based include routes its calls. The later two steps compile source that
 * reads __originalPath, so the interface step must run first.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.facelets.impl.JrDefaultFacelet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import com.sun.faces.facelets.FaceletUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class DefaultFaceletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports let the injected source use File, Logger and LoggerFactory without qualifying
    // them.
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");

    implementJrDefaultFacelet(cp, ctClass);
    patchGetRelativePathMethod(ctClass);
    instrumentIncludeMethod(cp, ctClass);
  }

  private void implementJrDefaultFacelet(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrDefaultFacelet.class.getName()));

    // The field starts out null and is filled through setOriginalPath, either by the factory or by
    // the path-aware include overload.
    ctClass.addField(new CtField(cp.get("java.lang.String"), "__originalPath", ctClass));
    ctClass.addMethod(CtNewMethod.make("public String getOriginalPath() {"
      + " "
      + " return this.__originalPath;"
      + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setOriginalPath(String path) {"
      + " "
      + " Logger log = LoggerFactory.getLogger(\"Mojarra\");"
      + " if (log.isEnabled()) "
      +"   log.info(\"Set original path to '\" + path + \"' for facelet \" + this);"
      + " this.__originalPath = path;"
      + "}", ctClass));
  }

  private void patchGetRelativePathMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // A declared resolveURL method is used when one exists; otherwise getRelativePath is used, and
    // ctClass.getDeclaredMethod throws NotFoundException if that is missing too.
    CtMethod resolveURL = JavassistUtil.getDeclaredMethod(ctClass, "resolveURL");
    if (resolveURL == null) resolveURL = ctClass.getDeclaredMethod("getRelativePath");
    resolveURL.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("resolveURL".equals(m.getMethodName())) {
          // $1 and $2 are the intercepted call's own arguments. Only the second, the path, is
          // replaced, by FaceletUtil.getFaceletPath applied to it and __originalPath, and $_
          // receives the call's result.
          m.replace("{"
            + " String path = $2;"
            + " String originalPath = this.__originalPath;"
            + " String newPath = " + FaceletUtil.class.getName() + ".getFaceletPath($1, path, originalPath);"
            + " $_ = $proceed($1, newPath);"
            + "}");
        }
      }
    });
  }

  private void instrumentIncludeMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The jakarta UIComponent is tried first. On NotFoundException, params[1] is overwritten in
    // place with the javax name, and the rebuilt params further down reuse that slot, so both
    // lookups use the same namespace.
    String[] params = new String[]{"com.sun.faces.facelets.impl.DefaultFaceletContext", "jakarta.faces.component.UIComponent", "java.net.URL"};
    CtMethod include = null;
    try {
      include = ctClass.getDeclaredMethod("include", cp.get(params));
    } catch (NotFoundException nfe) {
      // Find javax instead
      params[1] = "javax.faces.component.UIComponent";
      include = ctClass.getDeclaredMethod("include", cp.get(params));
    }
    // Add an include overload taking the path first, which records it as the original path of the included facelet
    CtMethod copyMethod = CtNewMethod.copy(include, "include", ctClass, null);
    copyMethod.insertParameter(cp.get(String.class.getName()));
    // The path is copied into a local because, inside the expression editor's replacement, $1
    // refers to the intercepted call's arguments, not to the method's own.
    copyMethod.addLocalVariable("path", cp.get("java.lang.String"));
    copyMethod.insertBefore("path = $1;");
    copyMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("include".equals(m.getMethodName())) {
          // $0 is the target of each include call in the copy. It gets setOriginalPath only for
          // absolute paths such as "/pages/a.xhtml"; a relative "a.xhtml" leaves it untouched. The
          // call then proceeds with its unchanged arguments.
          m.replace("{"
             + " if (path != null && (path.startsWith(\"/\") || path.startsWith(File.separator)))"
              + "   $0.setOriginalPath(path);"
              + " $_ = $proceed($$);"
              + "}");
          }
        }
    });
    ctClass.addMethod(copyMethod);
    // Route includes by relative path through the path-aware overload, resolving them against the original facelet base path
    params = new String[] {"com.sun.faces.facelets.impl.DefaultFaceletContext", params[1], "java.lang.String"};
    CtMethod include2 = ctClass.getDeclaredMethod("include", cp.get(params));
    include2.addLocalVariable("relativePath", cp.get("java.lang.String"));
    // The local captures $3, the method's own path argument, so that the replacement below can
    // still see it.
    include2.insertBefore("relativePath = $3;");
    include2.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("include")) {
          // There are three cases. If this facelet's original path is absolute and relativePath is
          // neither absolute nor a URL, for example "/pages/main.xhtml" with "part.xhtml",
          // FaceletUtil.combine builds the path and the overload is called with it prepended to
          // the call's arguments. An absolute relativePath goes to the overload directly. Anything
          // else runs the original call.
          m.replace("if (this.__originalPath != null"
            + "     && (this.__originalPath.startsWith(\"/\") || this.__originalPath.startsWith(File.separator))"
            + "     && !relativePath.startsWith(\"/\") && !relativePath.startsWith(File.separator)"
            + "     && !" + ResourceUtils.class.getName() + ".isUrl(relativePath)) {"
            + "  String path = " + FaceletUtil.class.getName() + ".combine(__originalPath, relativePath);"
            + "  include(path, $$);"
            + "} else if (relativePath.startsWith(\"/\") || relativePath.startsWith(File.separator)) {"
            + "  include(relativePath, $$);"
            + "} else {"
            + "  $proceed($$);"
            + "}");
        }
      }
    });
  }
}
