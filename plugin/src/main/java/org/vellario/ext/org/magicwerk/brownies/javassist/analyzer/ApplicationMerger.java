/*
 * Combines several ApplicationDef graphs into one target by moving their modules, sources,
 * packages and classes into it, then rewiring the references between them. Each source is merged
 * in turn, and packages and classes newly placed in the target are queued in two lists. Only after
 * every source is merged does the linking pass replace each module, package, class, method and
 * field reference with the object of the same key now held by the target. Access relations are
 * rebuilt as fresh sets that point at target objects. The target and both queues are instance
 * fields, so they persist across calls.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.Collection;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;

/**
 * Class to merge several ApplicationDef into a single ApplicationDef.
 */
public class ApplicationMerger {
	
	ApplicationDef tgtAd;
	IList<PackageDef> linkPds = GapList.create();
	IList<ClassDef> linkCds = GapList.create();

	/**
	 * @param ads	application definitions to merge
	 * @return the merged ApplicationDef
	 */
	public ApplicationDef merge(Collection<ApplicationDef> ads) {
		for (ApplicationDef ad : ads) {
			// The target is created from the first source's loader, so an empty collection makes
			// merge return null.
			if (tgtAd == null)
				tgtAd = new ApplicationDef(ad.getApplicationLoader());
			merge(ad);
		}
		// Linking must wait until all sources are merged, because every lookup by key needs the
		// target to already hold the referenced object; the asserts in the getTarget methods check
		// this.
		linkPackages(linkPds);
		linkClasses(linkCds);
		return tgtAd;
	}
	
	void merge(ApplicationDef srcAd) {
		// Merge in modules
		mergeLinkModules(srcAd);
		
		// Merge in packages
		mergePackages(srcAd);
		
		// Merge in classes
		mergeClasses(srcAd);
		
		// Merge in sources
		mergeSources(srcAd);
	}
	
	void mergeSources(ApplicationDef srcAd) {
		for(SourceDef srcSd : srcAd.sources) {
			srcSd.module.app = tgtAd;
			tgtAd.sources.put(srcSd);
		}
	}
	
	void mergeLinkModules(ApplicationDef srcAd) {
		for (ModuleDef srcUd : srcAd.modules) {
			srcUd.app = tgtAd;
			tgtAd.modules.put(srcUd);
		}
	}
	
	void mergePackages(ApplicationDef srcAd) {
		for (PackageDef srcPd : srcAd.packages) {
			// Only packages the target accepts are queued for linking; a package whose key is
			// already present is dropped.
			if (tgtAd.packages.addIf(srcPd)) {
				linkPds.add(srcPd);
			}
		}
	}
	
	void mergeClasses(ApplicationDef srcAd) {
		for (ClassDef srcCd : srcAd.classes) {
			// Three cases: for an unknown name the source class is taken as is. If the name is
			// known and the source has a CtClass, the source definition replaces the old one and
			// absorbs the old one's members. Otherwise the existing target absorbs the source's
			// members. For example, a class first seen without a CtClass and later seen with one
			// ends up as the later definition, plus any fields or methods only the first had.
			ClassDef tgtCd = tgtAd.classes.getByKey1(srcCd.getName());
			if (tgtCd == null) {
				tgtAd.classes.put(srcCd);
				linkCds.add(srcCd);
			} else if (srcCd.getCtClass() != null) {
				tgtAd.classes.put(srcCd);
				mergeClass(tgtCd, srcCd);
				linkCds.add(srcCd);
			} else {
				mergeClass(srcCd, tgtCd);
				linkCds.add(tgtCd);
			}
		}
	}
	
	void mergeClass(ClassDef srcCd, ClassDef tgtCd) {
		tgtCd.accessClasses.addAll(srcCd.accessClasses);
		mergeFields(srcCd, tgtCd);
		mergeMethods(srcCd, tgtCd);
	}
	
	void mergeFields(ClassDef srcCd, ClassDef tgtCd) {
		for (FieldDef srcFd : srcCd.fields) {
			FieldDef tgtFd = tgtCd.fields.getByKey1(srcFd.getName());
			// A field is copied when the target lacks that name, or when the incoming one is
			// bytecode defined and so overrides the same-named field.
			if ((tgtFd == null) || (srcFd.isBytecodeDefined())) {
				tgtCd.fields.put(srcFd);
			}
		}
	}

	void mergeMethods(ClassDef srcCd, ClassDef tgtCd) {
		for (MethodDef srcMd : srcCd.methods) {
			MethodDef tgtMd = tgtCd.methods.getByKey1(srcMd.getTypedName());
			if ((tgtMd == null) || (srcMd.isBytecodeDefined())) {
				tgtCd.methods.put(srcMd);
			}
			// Access relations are added to the method that was found before any replacement by
			// put.
			if (tgtMd != null) {
				tgtMd.accessMethods.addAll(srcMd.accessMethods);
				tgtMd.accessFields.addAll(srcMd.accessFields);
			}
		}
	}

	void linkPackages(IList<PackageDef> srcPds) {
		for (PackageDef srcPd : srcPds) {
			linkPackage(srcPd);
		}
	}
	
	void linkPackage(PackageDef srcPd) {
		srcPd.parentModule = getTargetModule(srcPd.parentModule);
		srcPd.parentPackage = getTargetPackage(srcPd.parentPackage);
	}

	void linkClasses(IList<ClassDef> srcCds) {
		for (ClassDef srcCd : srcCds) {
			linkClass(srcCd);
		}
	}
	
	void linkClass(ClassDef srcCd) {
		// The target class is resolved first so that the rebuilt AccessClass entries use it as the
		// accessing class.
		ClassDef tgtCd = getTargetClass(srcCd);
		srcCd.parentModule = getTargetModule(srcCd.parentModule);
		srcCd.parentPackage = getTargetPackage(srcCd.parentPackage);
		srcCd.parentClass = getTargetClass(srcCd.parentClass);
		linkAccessClasses(srcCd, tgtCd);
		
		for (MethodDef md : srcCd.methods) {
			linkMethod(md);
		}
		for (FieldDef fd : srcCd.fields) {
			linkField(fd);
		}
	}
	
	void linkMethod(MethodDef md) {
		MethodDef tgtMd = getTargetMethod(md);
		md.returnType = getTargetClass(md.returnType);
		if (!md.parameters.isEmpty()) {
			for (ParameterDef pd : md.parameters) {
				linkParameter(pd, tgtMd);
			}
		}
		linkAccessFields(md, tgtMd);
		linkAccessMethods(md, tgtMd);
	}
	
	void linkParameter(ParameterDef pd, MethodDef tgtMd) {
		pd.parentMethod = tgtMd;
		pd.paramType = getTargetClass(pd.paramType);
	}
	
	void linkAccessField(AccessField af) {
		af.accessingMethod = getTargetMethod(af.accessingMethod);
		af.accessedField = getTargetField(af.accessedField);
	}
	
	void linkAccessMethod(AccessMethod am) {
		am.accessingMethod = getTargetMethod(am.accessingMethod);
		am.accessedMethod = getTargetMethod(am.accessedMethod);
	}

	void linkField(FieldDef fd) {
		fd.fieldType = getTargetClass(fd.fieldType);
	}
	
	void linkAccessClasses(ClassDef cd, ClassDef tgtCd) {
		// A new set is built and swapped in, so no entry keeps pointing at a source object.
		Key2Set<AccessClass,ClassDef,ClassDef> newAcs = ClassDef.createAccessClassSet();
		for (AccessClass ac : cd.accessClasses) {
			ClassDef cd2 = getTargetClass(ac.getAccessedClass());
			AccessClass newAc = new AccessClass(tgtCd, cd2);
			newAcs.add(newAc);
		}
		cd.accessClasses = newAcs;
	}
	
	void linkAccessMethods(MethodDef md, MethodDef tgtMd) {
		Key2Set<AccessMethod,MethodDef,MethodDef> newAms = MethodDef.createAccessMethodSet();
		for (AccessMethod am : md.accessMethods) {
			MethodDef md2 = getTargetMethod(am.getAccessedMethod());
			AccessMethod newAm = new AccessMethod(tgtMd, md2);
			newAms.add(newAm);
		}
		md.accessMethods = newAms;
	}

	void linkAccessFields(MethodDef md, MethodDef tgtMd) {
		Key2Set<AccessField,MethodDef,FieldDef> newAfs = MethodDef.createAccessFieldSet();
		for (AccessField af : md.accessFields) {
			FieldDef fd2 = getTargetField(af.getAccessedField());
			// The access mode is carried over unchanged; only both endpoints are redirected.
			AccessField newAf = new AccessField(tgtMd, fd2, af.getAccessMode());
			newAfs.add(newAf);
		}
		md.accessFields = newAfs;
	}

	ModuleDef getTargetModule(ModuleDef srcUd) {
		if (srcUd == null)
			return null;
		// A null reference stays null; otherwise the module is looked up by qualified name in the
		// target.
		ModuleDef tgtUd = tgtAd.modules.getByKey1(srcUd.getQualifiedName());
		assert(tgtUd != null);
		return tgtUd;
	}
	
	PackageDef getTargetPackage(PackageDef srcPd) {
		if (srcPd == null)
			return null;
		PackageDef tgtPd = tgtAd.packages.getByKey1(srcPd.getQualifiedName());
		assert(tgtPd != null);
		return tgtPd;
	}
	
	ClassDef getTargetClass(ClassDef srcCd) {
		if (srcCd == null)
			return null;
		ClassDef tgtCd = tgtAd.classes.getByKey1(srcCd.getQualifiedName());
		assert(tgtCd != null);
		return tgtCd;
	}

	MethodDef getTargetMethod(MethodDef srcMd) {
		if (srcMd == null)
			return null;
		// Methods are found through their declaring class's target, then by typed name, so
		// overloads with different signatures stay distinct.
		ClassDef tgtCd = getTargetClass(srcMd.getDeclaringClass());
		MethodDef tgtMd = tgtCd.methods.getByKey1(srcMd.getTypedName());
		assert(tgtMd != null);
		return tgtMd;
	}
	
	FieldDef getTargetField(FieldDef srcFd) {
		if (srcFd == null)
			return null;
		ClassDef tgtCd = getTargetClass(srcFd.getDeclaringClass());
		// Fields are looked up here by typed name, while mergeFields keys them by plain name.
		FieldDef tgtFd = tgtCd.fields.getByKey1(srcFd.getTypedName());
		assert(tgtFd != null);
		return tgtFd;
	}
	
}
