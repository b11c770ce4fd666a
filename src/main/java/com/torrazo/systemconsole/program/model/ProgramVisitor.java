/*
 * Provides a default walk over the program model, in which every kind-specific visit method just
 * descends into the object's children. A subclass can therefore override only the kinds it cares
 * about and still reach objects nested below the others. The walk follows the system node tree:
 * each program object's backing node lists its child nodes, each child is asked for its
 * IProgramObject interface, and that object's accept is handed this same visitor. The class keeps
 * no state of its own, so any state lives in subclasses and is shared across the whole walk.
 */
package com.torrazo.systemconsole.program.model;

import com.torrazo.systemconsole.core.ISystemNode;

/**
 * All methods simply delegate to {@link #visitChildren(IProgramObject)}.
 */
public class ProgramVisitor implements IProgramVisitor {

  /**
   * Overriding any of these methods without calling visitChildren stops the walk at that object;
   * calling it before or after the subclass's own work decides whether that work happens before or
   * after the children are reached.
   */
  public void visitAccessDeclaration(IAccessDeclaration pobj) {
    visitChildren(pobj);
  }

  public void visitArrayType(IArrayType pobj) {
    visitChildren(pobj);
  }

  public void visitBaseType(IBaseType pobj) {
    visitChildren(pobj);
  }

  public void visitCatchBlock(ICatchBlock pobj) {
    visitChildren(pobj);
  }

  public void visitClassType(IClassType pobj) {
    visitChildren(pobj);
  }

  public void visitCommonBlock(ICommonBlock pobj) {
    visitChildren(pobj);
  }

  public void visitCommonInclusion(ICommonInclusion pobj) {
    visitChildren(pobj);
  }

  public void visitCompileUnit(ICompileUnit pobj) {
    visitChildren(pobj);
  }

  public void visitCondition(ICondition pobj) {
    visitChildren(pobj);
  }

  public void visitConstType(IConstType pobj) {
    visitChildren(pobj);
  }

  public void visitConstant(IConstant pobj) {
    visitChildren(pobj);
  }

  public void visitDwarfProcedure(IDwarfProcedure pobj) {
    visitChildren(pobj);
  }

  public void visitEntryPoint(IEntryPoint pobj) {
    visitChildren(pobj);
  }

  public void visitEnumerationType(IEnumerationType pobj) {
    visitChildren(pobj);
  }

  public void visitEnumerator(IEnumerator pobj) {
    visitChildren(pobj);
  }

  public void visitFileType(IFileType pobj) {
    visitChildren(pobj);
  }

  public void visitFormalParameter(IFormalParameter pobj) {
    visitChildren(pobj);
  }

  public void visitFriend(IFriend pobj) {
    visitChildren(pobj);
  }

  public void visitImportedDeclaration(IImportedDeclaration pobj) {
    visitChildren(pobj);
  }

  public void visitImportedModule(IImportedModule pobj) {
    visitChildren(pobj);
  }

  public void visitImportedUnit(IImportedUnit pobj) {
    visitChildren(pobj);
  }

  public void visitInheritance(IInheritance pobj) {
    visitChildren(pobj);
  }

  public void visitInlinedSubroutine(IInlinedSubroutine pobj) {
    visitChildren(pobj);
  }

  public void visitInterfaceType(IInterfaceType pobj) {
    visitChildren(pobj);
  }

  public void visitLabel(ILabel pobj) {
    visitChildren(pobj);
  }

  public void visitLexicalBlock(ILexicalBlock pobj) {
    visitChildren(pobj);
  }

  public void visitMember(IMember pobj) {
    visitChildren(pobj);
  }

  public void visitModule(IModule pobj) {
    visitChildren(pobj);
  }

  public void visitNamelist(INamelist pobj) {
    visitChildren(pobj);
  }

  public void visitNamelistItem(INamelistItem pobj) {
    visitChildren(pobj);
  }

  public void visitNamespace(INamespace pobj) {
    visitChildren(pobj);
  }

  public void visitPackedType(IPackedType pobj) {
    visitChildren(pobj);
  }

  public void visitPartialUnit(IPartialUnit pobj) {
    visitChildren(pobj);
  }

  public void visitPointerType(IPointerType pobj) {
    visitChildren(pobj);
  }

  public void visitPtrToMemberType(IPtrToMemberType pobj) {
    visitChildren(pobj);
  }

  public void visitReferenceType(IReferenceType pobj) {
    visitChildren(pobj);
  }

  public void visitRestrictType(IRestrictType pobj) {
    visitChildren(pobj);
  }

  public void visitSetType(ISetType pobj) {
    visitChildren(pobj);
  }

  public void visitSharedType(ISharedType pobj) {
    visitChildren(pobj);
  }

  public void visitStringType(IStringType pobj) {
    visitChildren(pobj);
  }

  public void visitStructureType(IStructureType pobj) {
    visitChildren(pobj);
  }

  public void visitSubprogram(ISubprogram pobj) {
    visitChildren(pobj);
  }

  public void visitSubrangeType(ISubrangeType pobj) {
    visitChildren(pobj);
  }

  public void visitSubroutineType(ISubroutineType pobj) {
    visitChildren(pobj);
  }

  public void visitTemplateTypeParameter(ITemplateTypeParameter pobj) {
    visitChildren(pobj);
  }

  public void visitTemplateValueParameter(ITemplateValueParameter pobj) {
    visitChildren(pobj);
  }

  public void visitThrownType(IThrownType pobj) {
    visitChildren(pobj);
  }

  public void visitTryBlock(ITryBlock pobj) {
    visitChildren(pobj);
  }

  public void visitTypedef(ITypedef pobj) {
    visitChildren(pobj);
  }

  public void visitUnionType(IUnionType pobj) {
    visitChildren(pobj);
  }

  public void visitUnspecifiedParameters(IUnspecifiedParameters pobj) {
    visitChildren(pobj);
  }

  public void visitUnspecifiedType(IUnspecifiedType pobj) {
    visitChildren(pobj);
  }

  public void visitVariable(IVariable pobj) {
    visitChildren(pobj);
  }

  public void visitVariant(IVariant pobj) {
    visitChildren(pobj);
  }

  public void visitVariantPart(IVariantPart pobj) {
    visitChildren(pobj);
  }

  public void visitVolatileType(IVolatileType pobj) {
    visitChildren(pobj);
  }

  public void visitWithStmt(IWithStmt pobj) {
    visitChildren(pobj);
  }

  /**
   * Makes each child program object of the given {@code pobj} accept this
   * visitor.
   * 
   * @param pobj
   *          The {@link IProgramObject} for which to visit the children
   */
  protected void visitChildren(final IProgramObject pobj) {
    // Only the direct children of the backing node are looped over, in the order getChildren
    // returns them; deeper levels are reached only when a child's visit method delegates back
    // here.
    for (final ISystemNode childNode : pobj.getNode().getChildren()) {
      // A child node that has no IProgramObject interface yields null and is skipped, so nothing
      // beneath it is reached by this walk even if its own children are program objects.
      final IProgramObject child = childNode.getInterface(IProgramObject.class);
      if (child != null) {
        // Passing this, rather than a fresh visitor, keeps the subclass's overrides and any state
        // it collects in effect for the whole subtree.
        child.accept(this);
      }
    }
  }

}
