/*
 * Turns one parsed DWARF debugging information entry into a model object and indexes every object
 * it builds by offset. A caller passes createNode the entry's abbreviation, its decoded attribute
 * values and the debug-info region. The abbreviation's tag picks one protected create method,
 * which builds the matching model subclass from those same three arguments. Each non-null result
 * goes into a single offset-keyed map that the factory owns and exposes through getMap. Subclasses
 * can override single create methods to build other objects while createNode keeps doing the
 * dispatch and indexing.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.dwarf.Tag;
import com.torrazo.systemconsole.internal.core.SystemObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds exactly one field to SystemObject, the entry index, so two factories made for different
 * nodes keep separate indexes.
 */
public class DIEFactory extends SystemObject {

	/**
	 * Holds every entry createNode has built, keyed by offset. A HashMap keeps one value per key,
	 * so if two entries report the same offset, the later put replaces the earlier one. HashMap is
	 * not synchronized, so callers that run createNode from several threads at once must
	 * coordinate those calls themselves.
	 */
	private final Map<Integer, DebugInformationEntry> dieMap = new HashMap<>();
	
	/**
	 * Runs the SystemObject constructor first, then hands this factory to the node's putInterface
	 * under the DIEFactory class key. The node therefore gets the factory as soon as construction
	 * finishes, before any entry has been created.
	 */
	public DIEFactory(ISystemNode target) {
		super(target);
		target.putInterface(DIEFactory.class, this);
	}
	
	/**
	 * Returns the live map, not a copy. Entries created later appear in it, and any change a
	 * caller makes, such as removing an offset, changes what the factory itself holds.
	 */
	public Map<Integer,DebugInformationEntry> getMap() {
		return dieMap;
	}
	
	/**
	 * Builds a CompileUnit whose abbreviation, attribute values and region are all null, so it
	 * carries none of the parsed data that createCompileUnit passes through. It bypasses
	 * createNode, so the result is never put into the offset map.
	 */
	public CompileUnit createCompilationUnit() {
		return new CompileUnit(null,null,null);
	}
	
	/**
	 * Dispatches on the abbreviation's tag, then records and returns the result. Example: an
	 * abbreviation tagged DW_TAG_base_type reaches createBaseType, which returns a new BaseType
	 * built from the three arguments. That object is non-null, so it is stored under whatever its
	 * getOffset reports, say 45, and returned. Calling again with the same arguments builds a
	 * second object, which replaces the first at key 45.
	 */
	public DebugInformationEntry createNode(IAbbreviation abbrev, 
			Map<Attribute,IAttributeValue> attributeValues, IRegion debugInfoRegion) {
		
		// Stays null unless a case below assigns it. The check after the switch reads this null as
		// the signal to skip the map.
		DebugInformationEntry d = null;
		
		// The switch on this enum value throws NullPointerException if getTag returns null, before
		// any create method runs or the map is touched.
		Tag tag = abbrev.getTag();
		switch (tag) {
		
		// Case order has no effect on the result. Each Tag constant appears in at most one label
		// and every branch ends in break, so one create method runs per call, or none.
		case DW_TAG_array_type:
			d = createArrayType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_class_type:
			d = createClassType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_entry_point:
			d = createEntryPoint(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_enumeration_type:
			d = createEnumerationType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_formal_parameter:
			d = createFormalParameter(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_imported_declaration:
			d = createImportedDeclaration(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_label:
			d = createLabel(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_lexical_block:
			d = createLexicalBlock(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_member:
			d = createMember(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_pointer_type:
			d = createPointerType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_reference_type:
			d = createReferenceType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_compile_unit:
			d = createCompileUnit(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_string_type:
			d = createStringType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_structure_type:
			d = createStructureType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_subroutine_type:
			d = createSubroutineType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_typedef:
			d = createTypedef(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_union_type:
			d = createUnionType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_unspecified_parameters:
			d = createUnspecifiedParameters(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_variant:
			d = createVariant(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_common_block:
			d = createCommonBlock(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_common_inclusion:
			d = createCommonInclusion(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_inheritance:
			d = createInheritance(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_inlined_subroutine:
			d = createInlinedSubroutine(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_module:
			d = createModule(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_ptr_to_member_type:
			d = createPtrToMemberType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_set_type:
			d = createSetType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_subrange_type:
			d = createSubrangeType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_with_stmt:
			d = createWithStmt(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_access_declaration:
			d = createAccessDeclaration(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_base_type:
			d = createBaseType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_catch_block:
			d = createCatchBlock(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_const_type:
			d = createConstType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_constant:
			d = createConstant(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_enumerator:
			d = createEnumerator(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_file_type:
			d = createFileType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_friend:
			d = createFriend(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_namelist:
			d = createNamelist(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_namelist_item:
			d = createNamelistItem(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_packed_type:
			d = createPackedType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_subprogram:
			d = createSubprogram(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_template_type_parameter:
			d = createTemplateTypeParameter(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_template_value_parameter:
			d = createTemplateValueParameter(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_thrown_type:
			d = createThrownType(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_try_block:
			d = createTryBlock(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_variant_part:
			d = createVariantPart(abbrev, attributeValues, debugInfoRegion);
			break;
        case DW_TAG_variable:
            d = createVariable(abbrev, attributeValues, debugInfoRegion);
            break;
        case DW_TAG_volatile_type:
            d = createVolatileType(abbrev, attributeValues, debugInfoRegion);
            break;
		case DW_TAG_dwarf_procedure:
			d = createDwarfProcedure(abbrev, attributeValues, debugInfoRegion);
			break;
        case DW_TAG_restrict_type:
            d = createRestrictType(abbrev, attributeValues, debugInfoRegion);
            break;
        case DW_TAG_interface_type:
            d = createInterfaceType(abbrev, attributeValues, debugInfoRegion);
            break;
        case DW_TAG_namespace:
            d = createNamespace(abbrev, attributeValues, debugInfoRegion);
            break;
        case DW_TAG_imported_module:
            d = createImportedModule(abbrev, attributeValues, debugInfoRegion);
            break;
        case DW_TAG_unspecified_type:
            d = createUnspecifiedType(abbrev, attributeValues, debugInfoRegion);
            break;
		case DW_TAG_partial_unit:
			d = createPartialUnit(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_imported_unit:
			d = createImportedUnit(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_condition:
			d = createCondition(abbrev, attributeValues, debugInfoRegion);
			break;
		case DW_TAG_shared_type:
			d = createSharedType(abbrev, attributeValues, debugInfoRegion);
			break;
		// Any Tag constant not named in the cases above lands here and leaves d null, so
		// createNode stores nothing and returns null to its caller.
		default:
			break;
		}

		// This guard covers both the default case and an overriding create method that returns
		// null. In either case there is nothing to index, and getOffset is only called on a real
		// object.
		if (d != null)
			dieMap.put(d.getOffset(),d);
		// The caller gets the same object that was stored in the map, so changes made to it
		// through this reference are also seen through getMap.
		return d;
	};

	/**
	 * Each protected create method takes the same three arguments createNode received and passes
	 * them unchanged to one constructor. None of them touches the map, so an override that returns
	 * a different object still has it indexed by createNode, as long as the result is non-null.
	 */
	protected AccessDeclaration createAccessDeclaration(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new AccessDeclaration(abbrev,attrValues,region);
	}
	
	protected ArrayType createArrayType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new ArrayType(abbrev,attrValues,region);
	}
	
	protected BaseType createBaseType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new BaseType(abbrev,attrValues,region);
	}
	
	protected CatchBlock createCatchBlock(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new CatchBlock(abbrev,attrValues,region);
	}
	
	protected ClassType createClassType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new ClassType(abbrev,attrValues,region);
	}
	
	protected CommonBlock createCommonBlock(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new CommonBlock(abbrev,attrValues,region);
	}
	
	protected CommonInclusion createCommonInclusion(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new CommonInclusion(abbrev,attrValues,region);
	}

	/**
	 * Reached from the DW_TAG_compile_unit case. Unlike createCompilationUnit, it passes the
	 * parsed abbreviation, attribute values and region through, so the unit it builds carries its
	 * data and is indexed by createNode.
	 */
	protected CompileUnit createCompileUnit(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new CompileUnit(abbrev,attrValues,region);
	}

	protected Condition createCondition(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Condition(abbrev,attrValues,region);
	}

	protected ConstType createConstType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new ConstType(abbrev,attrValues,region);
	}

	/**
	 * Serves the DW_TAG_constant tag, a named constant entry. It is separate from createConstType
	 * above, which serves the DW_TAG_const_type qualifier tag, so overriding one does not affect
	 * the other.
	 */
	protected Constant createConstant(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Constant(abbrev,attrValues,region);
	}

	protected DwarfProcedure createDwarfProcedure(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new DwarfProcedure(abbrev,attrValues,region);
	}

	protected EntryPoint createEntryPoint(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new EntryPoint(abbrev,attrValues,region);
	}

	protected EnumerationType createEnumerationType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new EnumerationType(abbrev,attrValues,region);
	}

	protected Enumerator createEnumerator(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Enumerator(abbrev,attrValues,region);
	}

	protected FileType createFileType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new FileType(abbrev,attrValues,region);
	}

	protected FormalParameter createFormalParameter(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new FormalParameter(abbrev,attrValues,region);
	}

	protected Friend createFriend(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Friend(abbrev,attrValues,region);
	}

	protected ImportedDeclaration createImportedDeclaration(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new ImportedDeclaration(abbrev,attrValues,region);
	}

	protected ImportedModule createImportedModule(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new ImportedModule(abbrev,attrValues,region);
	}

	/**
	 * Serves DW_TAG_imported_unit, which has its own case and its own model class. Entries with
	 * this tag are never routed through createCompileUnit or createPartialUnit.
	 */
	protected ImportedUnit createImportedUnit(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new ImportedUnit(abbrev,attrValues,region);
	}

	protected Inheritance createInheritance(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Inheritance(abbrev,attrValues,region);
	}

	protected InlinedSubroutine createInlinedSubroutine(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new InlinedSubroutine(abbrev,attrValues,region);
	}

	protected InterfaceType createInterfaceType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new InterfaceType(abbrev,attrValues,region);
	}

	protected Label createLabel(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Label(abbrev,attrValues,region);
	}

	protected LexicalBlock createLexicalBlock(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new LexicalBlock(abbrev,attrValues,region);
	}

	protected Member createMember(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Member(abbrev,attrValues,region);
	}

	/**
	 * Java gives types declared in the same package precedence over the implicit java.lang import.
	 * Module here therefore names the package's own model class, not java.lang.Module.
	 */
	protected Module createModule(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Module(abbrev,attrValues,region);
	}

	protected Namelist createNamelist(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Namelist(abbrev,attrValues,region);
	}

	protected NamelistItem createNamelistItem(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new NamelistItem(abbrev,attrValues,region);
	}

	protected Namespace createNamespace(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Namespace(abbrev,attrValues,region);
	}

	protected PackedType createPackedType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new PackedType(abbrev,attrValues,region);
	}

	/**
	 * Partial units reach this method through their own DW_TAG_partial_unit case, separate from
	 * the compile-unit path. Overriding createCompileUnit therefore does not change how partial
	 * units are built.
	 */
	protected PartialUnit createPartialUnit(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new PartialUnit(abbrev,attrValues,region);
	}

	protected PointerType createPointerType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new PointerType(abbrev,attrValues,region);
	}

	protected PtrToMemberType createPtrToMemberType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new PtrToMemberType(abbrev,attrValues,region);
	}

	protected ReferenceType createReferenceType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new ReferenceType(abbrev,attrValues,region);
	}

	protected RestrictType createRestrictType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new RestrictType(abbrev,attrValues,region);
	}

	protected SetType createSetType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new SetType(abbrev,attrValues,region);
	}

	protected SharedType createSharedType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new SharedType(abbrev,attrValues,region);
	}

	protected StringType createStringType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new StringType(abbrev,attrValues,region);
	}

	protected StructureType createStructureType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new StructureType(abbrev,attrValues,region);
	}

	protected Subprogram createSubprogram(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Subprogram(abbrev,attrValues,region);
	}

	protected SubrangeType createSubrangeType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new SubrangeType(abbrev,attrValues,region);
	}

	protected SubroutineType createSubroutineType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new SubroutineType(abbrev,attrValues,region);
	}

	protected TemplateTypeParameter createTemplateTypeParameter(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new TemplateTypeParameter(abbrev,attrValues,region);
	}

	protected TemplateValueParameter createTemplateValueParameter(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new TemplateValueParameter(abbrev,attrValues,region);
	}

	protected ThrownType createThrownType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new ThrownType(abbrev,attrValues,region);
	}

	protected TryBlock createTryBlock(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new TryBlock(abbrev,attrValues,region);
	}

	protected Typedef createTypedef(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Typedef(abbrev,attrValues,region);
	}

	protected UnionType createUnionType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new UnionType(abbrev,attrValues,region);
	}

	/**
	 * Serves DW_TAG_unspecified_parameters. The similarly named createUnspecifiedType below serves
	 * DW_TAG_unspecified_type, and the two tags map to different model classes.
	 */
	protected UnspecifiedParameters createUnspecifiedParameters(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new UnspecifiedParameters(abbrev,attrValues,region);
	}

	protected UnspecifiedType createUnspecifiedType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new UnspecifiedType(abbrev,attrValues,region);
	}

	protected Variable createVariable(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Variable(abbrev,attrValues,region);
	}

	protected Variant createVariant(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new Variant(abbrev,attrValues,region);
	}

	protected VariantPart createVariantPart(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new VariantPart(abbrev,attrValues,region);
	}

	protected VolatileType createVolatileType(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new VolatileType(abbrev,attrValues,region);
	}

	/**
	 * Last of the per-tag builders. Like the others, it does no null or consistency check on its
	 * arguments here, so how a null region or attribute map is handled is decided entirely by the
	 * WithStmt constructor it calls.
	 */
	protected WithStmt createWithStmt(IAbbreviation abbrev, Map<Attribute,IAttributeValue> attrValues, IRegion region) {
		return new WithStmt(abbrev,attrValues,region);
	}

}
