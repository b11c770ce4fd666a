/*
 * Declares a visitor over the program model with one void method per object kind, each taking the
 * object as its narrow interface so an implementation needs no casts. Nothing is returned, so any
 * result must be kept in the visitor's own state. Every implementation has to supply every method,
 * so adding a kind here means updating each visitor.
 */
package com.torrazo.systemconsole.program.model;

/**
 * Visits the objects of a program model, one method per kind of object.
 */
public interface IProgramVisitor {
  void visitAccessDeclaration(IAccessDeclaration pobj);
  /**
   * getType on array, const and pointer types may return null (for example for void), so a visitor
   * following the underlying type must allow for it.
   */
  void visitArrayType(IArrayType pobj);
  void visitBaseType(IBaseType pobj);
  void visitCatchBlock(ICatchBlock pobj);
  void visitClassType(IClassType pobj);
  void visitCommonBlock(ICommonBlock pobj);
  void visitCommonInclusion(ICommonInclusion pobj);
  void visitCompileUnit(ICompileUnit pobj);
  void visitCondition(ICondition pobj);
  void visitConstType(IConstType pobj);
  void visitConstant(IConstant pobj);
  void visitDwarfProcedure(IDwarfProcedure pobj);
  void visitEntryPoint(IEntryPoint pobj);
  void visitEnumerationType(IEnumerationType pobj);
  void visitEnumerator(IEnumerator pobj);
  void visitFileType(IFileType pobj);
  /**
   * IFormalParameter extends IProgramVariable and has its own method here, separate from
   * visitVariable.
   */
  void visitFormalParameter(IFormalParameter pobj);
  void visitFriend(IFriend pobj);
  void visitImportedDeclaration(IImportedDeclaration pobj);
  void visitImportedModule(IImportedModule pobj);
  void visitImportedUnit(IImportedUnit pobj);
  void visitInheritance(IInheritance pobj);
  void visitInlinedSubroutine(IInlinedSubroutine pobj);
  void visitInterfaceType(IInterfaceType pobj);
  void visitLabel(ILabel pobj);
  void visitLexicalBlock(ILexicalBlock pobj);
  /**
   * A member's location is relative to its container, so reading its value needs the enclosing
   * object's address.
   */
  void visitMember(IMember pobj);
  void visitModule(IModule pobj);
  void visitNamelist(INamelist pobj);
  void visitNamelistItem(INamelistItem pobj);
  void visitNamespace(INamespace pobj);
  void visitPackedType(IPackedType pobj);
  void visitPartialUnit(IPartialUnit pobj);
  void visitPointerType(IPointerType pobj);
  void visitPtrToMemberType(IPtrToMemberType pobj);
  void visitReferenceType(IReferenceType pobj);
  void visitRestrictType(IRestrictType pobj);
  void visitSetType(ISetType pobj);
  void visitSharedType(ISharedType pobj);
  void visitStringType(IStringType pobj);
  void visitStructureType(IStructureType pobj);
  void visitSubprogram(ISubprogram pobj);
  void visitSubrangeType(ISubrangeType pobj);
  void visitSubroutineType(ISubroutineType pobj);
  void visitTemplateTypeParameter(ITemplateTypeParameter pobj);
  void visitTemplateValueParameter(ITemplateValueParameter pobj);
  void visitThrownType(IThrownType pobj);
  void visitTryBlock(ITryBlock pobj);
  void visitTypedef(ITypedef pobj);
  void visitUnionType(IUnionType pobj);
  void visitUnspecifiedParameters(IUnspecifiedParameters pobj);
  void visitUnspecifiedType(IUnspecifiedType pobj);
  void visitVariable(IVariable pobj);
  void visitVariant(IVariant pobj);
  void visitVariantPart(IVariantPart pobj);
  void visitVolatileType(IVolatileType pobj);
  void visitWithStmt(IWithStmt pobj);
}
