package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.vellario.ext.javassist.CtClass;
import org.vellario.ext.javassist.CtField;
import org.vellario.ext.javassist.CtMethod;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.Access;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectSignature;
import org.vellario.ext.org.magicwerk.brownies.javassist.JavassistTools;
import org.vellario.ext.org.magicwerk.brownies.javassist.reflect.AnalyzerReflection;
import org.vellario.ext.org.slf4j.Logger;

/**
 * JavaAnalyzer implements basic analysis functionality.
 *
 */
public class JavaAnalyzer2 {

    static final Logger LOG = LogbackTools.getLogger();
    static final AnalyzerReflection analyzerReflection = new AnalyzerReflection();

    JavaAnalyzer javaAnalyzer;

    ApplicationLoader applicationLoader;

    /**
     * Load complete class.
     */
    boolean loadClass(ClassDef cd, String clazz) {
        LOG.debug("loadClass: {}", clazz);
        CtClass cc = JavassistTools.getClass(clazz);
        if (cc == null) {
            return false;
        }
        javaAnalyzer.analyzeClass(cd, cc);
        return true;
    }

    /**
     * Load class signature.
     *
     * @return true if class is completely loaded otherwise false.
     * 		<br/>If the class itself cannot be loaded, its state is set to "REFERENCED".
     */
    boolean loadHierarchy(ClassDef cd, Set<ClassDef> progress) {
        // A class already in progress counts as complete here, so a cycle in the type graph does
        // not mark it incomplete. The outermost call for that class sets its final state.
        if (!progress.add(cd)) {
            // Recursion, already being loaded
            return true;
        }

        // Later calls reuse the stored result without loading again. Only HIERARCHY yields true;
        // REFERENCED and LOCAL both yield false.
        if (cd.isLoadingDone()) {
            return (cd.getLoadingState() == ClassDef.LoadingState.HIERARCHY);
        }

        if (cd.getCtClass() == null) {
            // Class not yet loaded
            if (!loadClass(cd, cd.getName())) {
                // Class name not found
                cd.loadingState = ClassDef.LoadingState.REFERENCED;
                // Marking the class done stops later calls from retrying a lookup that already
                // failed.
                cd.loadingDone = true;
                return false;
            }
        }

        // Each result is combined with &=, which does not short-circuit. Every referenced type is
        // still loaded after the first failure, but one failure leaves this class LOCAL instead of
        // HIERARCHY.
        boolean all = true;
        ClassDef c1 = cd.getSuperclass();
        if (c1 != null) {
            all &= loadHierarchy(c1, progress);
        }
        IList<ClassDef> intfs = cd.getInterfaces();
        for (ClassDef c2 : intfs) {
            all &= loadHierarchy(c2, progress);
        }

        // Supertypes were loaded first, and their own inherited members were merged during their
        // recursion. This merge therefore takes in members from the whole chain. The field and
        // method loops below also visit the inherited members.
        addChildMembers(cd);

        // Fields
        for (FieldDef fd : cd.getFieldDefs()) {
            all &= loadHierarchy(fd.getFieldType(), progress);
        }

        // Methods
        for (MethodDef md : cd.getMethodDefs()) {
            // Parameters, return type and exception types may each be null, so each is checked
            // separately.
            if (md.getParams() != null) {
                for (ParameterDef rd : md.getParams()) {
                    all &= loadHierarchy(rd.getParamType(), progress);
                }
            }
            if (md.getReturnType() != null) {
                all &= loadHierarchy(md.getReturnType(), progress);
            }
            if (md.getExceptionTypes() != null) {
                for (ClassDef et : md.getExceptionTypes()) {
                    all &= loadHierarchy(et, progress);
                }
            }
        }

        cd.loadingState = all ? ClassDef.LoadingState.HIERARCHY : ClassDef.LoadingState.LOCAL;
        cd.loadingDone = true;

        return all;
    }

    /**
     * Ensure the hierarchy were classDef is located is available for analysis.
     */
    void fillHierachy(ClassDef cd) {
        ClassDef superClass = cd.getSuperclass();
        // The recursion stops at java.lang.Object. The superclass is used without a null check, so
        // every class passed in must have one.
        if (!superClass.getName().equals("java.lang.Object")) {
            fillHierachy(superClass);
        }
        // The superclass is filled first so that its inherited members are already present when
        // this class copies them.
        addChildMembers(cd);
    }

    /**
     * Add inherited fields and methods.
     */
    void addChildMembers(ClassDef cd) {
        LOG.debug("addChildMembers {}", cd);

        // This is a scratch holder that only collects candidate inherited members; it is never
        // attached to the application.
        ClassDef members = new ClassDef(cd.getDeclaringModule(), cd.getDeclaringPackage(), cd.getName());
        // Typed names of fields found ambiguous across supertypes. The set is shared by the
        // superclass and all interfaces, so a later supertype cannot add such a field back.
        Set<String> duplicates = new HashSet<>();

        if (cd.getSuperclass() != null) {
            addChildMembers(cd, cd.getSuperclass(), members, duplicates);
        }
        for (ClassDef child : cd.getInterfaces()) {
            addChildMembers(cd, child, members, duplicates);
        }
        // Add members not overriden
        for (FieldDef fd : members.getFieldDefs()) {
            // Members declared by the class itself hide inherited ones. Fields match by name only;
            // methods match by name and Java signature.
            if (cd.getField(fd.getName()) == null) {
                cd.getFieldDefs().add(fd);
            }
        }
        for (MethodDef md : members.getMethodDefs()) {
            if (cd.getMethod(md.getName(), md.getJavaSignature()) == null) {
                cd.getMethodDefs().add(md);
            }
        }
    }

    /**
     * Add fields and methods from one child.
     */
    void addChildMembers(ClassDef cd, ClassDef child, ClassDef members, Set<String> duplicates) {
        IList<FieldDef> fields = getAccessibleFields(child, cd);
        for (FieldDef fd : fields) {
            String uname = fd.getTypedName();
            if (!duplicates.contains(uname)) {
                // A field name seen in two supertypes is reported as ambiguous, and neither copy
                // is kept. The same field reached through two supertypes is kept.
                FieldDef oldFd = members.getField(fd.getName());
                if (oldFd == null) {
                    members.getFieldDefs().add(fd);
                } else if (oldFd != fd) {
                    javaAnalyzer.recordProblem(JavaAnalyzer.AmbiguousMember, fd, oldFd);
                    members.getFieldDefs().remove(oldFd);
                    duplicates.add(uname);
                }
            }
        }

        IList<MethodDef> methods = getAccessibleMethods(child, cd);
        for (MethodDef md : methods) {
            String uname = md.getTypedName();
            // For methods the first supertype wins. The superclass is merged before the
            // interfaces, so its methods take precedence for the same typed name.
            MethodDef oldMd = members.getMethodByTypedName(uname);
            if (oldMd == null) {
                members.getMethodDefs().add(md);
            }
        }
    }

    /**
     * Return list of accessible fields from super class.
     */
    IList<FieldDef> getAccessibleFields(ClassDef child, ClassDef caller) {
        // Only members whose access allows the scope of the caller relative to that supertype are
        // inherited.
        Access scope = analyzerReflection.getAccessScope(caller, child);
        return child.getFieldDefs().filter(fd -> fd.getAccess().canAccessFrom(scope));
    }

    /**
     * Return list of accessible methods from super class (constructors and class constructors are not inherited).
     */
    IList<MethodDef> getAccessibleMethods(ClassDef child, ClassDef caller) {
        Access scope = analyzerReflection.getAccessScope(caller, child);
        return child.getMethodDefs().filter(md -> !md.isConstructor() && !md.isClassConstructor() && md.getAccess().canAccessFrom(scope));
    }

    /**
     * Add classes, methods, fields which were left out in the first pass.
     */
    void addInformation(ApplicationDef md) {
        md.getClassDefs().forEach(this::addInformation);
    }

    void addInformation(ClassDef cd) {
        // The class is looked up again, and the result is applied even when the lookup returns
        // null.
        if (cd.getCtClass() == null) {
            CtClass cc = JavassistTools.getClass(cd.getName());
            LOG.debug("Adding information for {}: {}", cd, cc);
            applicationLoader.applyCtClass(cd, cc);
        }

        // Members are completed only when a CtClass exists, because their lookups go through the
        // declaring class's CtClass.
        if (cd.getCtClass() != null) {
            cd.getMethodDefs().forEach(this::addInformation);

            cd.getFieldDefs().forEach(this::addInformation);
        }
    }

    void addInformation(MethodDef md) {
        if (md.getCtBehavior() == null) {
            CtMethod cm = JavassistTools.getMethods(md.getDeclaringClass().getCtClass(), md.getName()).stream()
                .filter(m -> ReflectSignature.getJavaSignatureFromBytecodeSignature(m.getSignature()).equals(md.getJavaSignature()))
                .findFirst().orElse(null);
            LOG.debug("Adding information for {}: {}", md, cm);
            applicationLoader.applyCtBehavior(md, cm);
        }
    }

    void addInformation(FieldDef fd) {
        if (fd.getCtField() == null) {
            CtField cf = JavassistTools.getField(fd.getDeclaringClass().getCtClass(), fd.getName());
            LOG.debug("Adding information for {}: {}", fd, cf);
            applicationLoader.applyCtField(fd, cf);
        }
    }

    /**
     * Remove classes matching predicate.
     *
     * @param app		Application
     * @param predicate	Predicate for classes to be removed
     */
    public void removeClasses(ApplicationDef app, Predicate<ClassDef> predicate) {
        // Classes are removed first, so that only the remaining classes decide which packages and
        // modules stay.
        app.getClassDefs().removeIf(predicate);

        // Clean packages and modules
        Set<PackageDef> usedPds = new HashSet<>();
        Set<ModuleDef> usedMds = new HashSet<>();

        // The default module and package, both with an empty name, are kept even when no class
        // uses them.
        ModuleDef md = app.getModuleDef("");
        PackageDef pd = app.getPackageDef("");
        usedMds.add(md);
        usedPds.add(pd);

        app.getClassDefs().forEach(cd -> {
            usedPds.add(cd.getDeclaringPackage());
            usedMds.add(cd.getDeclaringModule());
        });

        app.modules.retainAll(usedMds);
        app.packages.retainAll(usedPds);
    }

}
