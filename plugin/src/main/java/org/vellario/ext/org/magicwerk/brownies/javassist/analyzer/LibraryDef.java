/*
 * Represents one named library inside an application and links it to its code, resource and source
 * modules. The default library is the one whose name equals DEFAULT_LIBRARY_NAME.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

public class LibraryDef extends BaseDef {

    public static final String DEFAULT_LIBRARY_NAME = "";

    /**
     * Owning application, set once in the constructor. getApplication and getParent both return
     * it.
     */
    ApplicationDef app;
    /**
     * The constructor leaves the three module references null.
     */
    ModuleDef module;
    ResourceModuleDef resourceModule;
    SourceModuleDef sourceModule;

    //---------------------------------------------------------------------------
    // Constructors

    LibraryDef(ApplicationDef app, String name) {
        super(name);
        // Only checked when assertions are enabled.
        assert app != null;
        this.app = app;
    }

    //---------------------------------------------------------------------------
    // BaseDef

    public boolean isDefaultLibrary() {
        // Calling equals on the constant gives false instead of throwing if getName() returns
        // null.
        return DEFAULT_LIBRARY_NAME.equals(getName());
    }

    public ModuleDef getModuleDef() {
        return module;
    }

    public ResourceModuleDef getResourceModuleDef() {
        return resourceModule;
    }

    public SourceModuleDef getSourceModuleDef() {
        return sourceModule;
    }

    @Override
    public ApplicationDef getApplication() {
        return app;
    }

    @Override
    public ApplicationMember getParent() {
        return app;
    }

    @Override
    public String getTypeName() {
        return "library";
    }

}
