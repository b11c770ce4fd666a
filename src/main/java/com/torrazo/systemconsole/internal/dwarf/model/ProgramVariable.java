/*
 * Base class for DWARF variable entries that can expand into child variables. hasDescendants asks
 * a visitor whether the variable's type, after following typedefs, is a structure, union or
 * pointer. getDescendantVariables then runs DescendantCreationVisitor once and caches the result.
 * The visitor builds one DescendantVariable per member, located at the parent's location cascaded
 * with the member offset, or, for a pointer, a single dereference variable located by
 * Pointer32Location. The children are attached to the parent's node and also returned.
 */
package com.torrazo.systemconsole.internal.dwarf.model;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.IAttributeValue;
import com.torrazo.systemconsole.dwarf.Tag;
import com.torrazo.systemconsole.internal.core.SubRegion;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.dwarf.AbstractLocation;
import com.torrazo.systemconsole.internal.dwarf.CascadedLocation;
import com.torrazo.systemconsole.internal.dwarf.TypeToSize;
import com.torrazo.systemconsole.program.model.ILocation;
import com.torrazo.systemconsole.program.model.IMember;
import com.torrazo.systemconsole.program.model.IPointerType;
import com.torrazo.systemconsole.program.model.IProgramObject;
import com.torrazo.systemconsole.program.model.IProgramVariable;
import com.torrazo.systemconsole.program.model.IProgramVisitor;
import com.torrazo.systemconsole.program.model.IStructureType;
import com.torrazo.systemconsole.program.model.IType;
import com.torrazo.systemconsole.program.model.ITypedef;
import com.torrazo.systemconsole.program.model.IUnionType;
import com.torrazo.systemconsole.program.model.ProgramVisitor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ProgramVariable extends DebugInformationEntry implements IProgramVariable {
   /**
    * This cache stays null until children are created, and it stays null for variables whose type
    * has none.
    */
   private List<IProgramVariable> descendants;

   public ProgramVariable(IAbbreviation abbrev,
                          Map<Attribute, IAttributeValue> attributes, IRegion region) {
      super(abbrev, attributes, region);
      putInterface(IProgramVariable.class, this);
   }

   @Override
   public List<IProgramVariable> getDescendantVariables() {
      // create a typed descendant list on demand
      if (descendants == null && hasDescendants()) 
         descendants = new DescendantCreationVisitor().createDescendants(this, this.getType());
      return descendants != null ? descendants : null;
   }

   @Override
   public boolean hasDescendants() {
      // TODO: handle additional cases, e.g., Array[], const Foo, Foo**, etc.
      HasDescendantVisitor query = new HasDescendantVisitor();
      // A variable without a type reports no descendants.
      return this.getType() != null && query.hasDescendants(this.getType());
   }

   @Override
   public int getSize() {
      IType type = this.getType();
      // A variable without a type reports size 0.
      return (type != null) ? type.getSize() : 0;
   }

   /**
    * Locates the target of a 32-bit pointer. The pointer's bytes are read from its own location,
    * and a region of the pointed-to type's size is placed at that address.
    */
   static class Pointer32Location extends AbstractLocation {
      private ILocation pointer;
      private IProgramObject type;
      
      Pointer32Location(ILocation pointer, IProgramObject type) {
         this.pointer = pointer;
         this.type = type;
      }
      @Override
      public List<IRegion> locations(ILocation.ILocationContext context) throws Exception {
         ByteBuffer value = pointer.getValue(context);
         TypeToSize typesize = new TypeToSize(type, context.getMemory());
         // sufficiently brute force to resolve the pointed to location
         int size = typesize.getSize();
         // The value is read as unsigned, so for example 0x80000000 becomes address 2147483648
         // rather than a negative number.
         long addr = Utility.getUnsigned32(value);
         SubRegion region = new SubRegion(context.getMemory(), addr);
         region.setLength(size);
         return Collections.singletonList((IRegion)region);
      }
   }   
   /**
    * The flag is reset on every query, so one instance can be reused. Typedefs are followed to
    * their underlying type, and any other kind of type leaves the answer false.
    */
   static class HasDescendantVisitor extends ProgramVisitor {
      boolean hasDescendants;
      
      public boolean hasDescendants(IProgramObject die) {
         hasDescendants = false;
         die.accept(this);
         return hasDescendants;
      }
      @Override
      public void visitStructureType(IStructureType die) {
         hasDescendants = true;
      }
      @Override
      public void visitUnionType(IUnionType union) {
         hasDescendants = true;
      }
      @Override
      public void visitPointerType(IPointerType die) {
         hasDescendants = true;
      }
      @Override
      public void visitTypedef(ITypedef typedef) {
         IType type = typedef.getType();
         if (type != null)
            type.accept(this);
      }
   };
   
   static class DescendantCreationVisitor extends ProgramVisitor {
      private IProgramVariable parent;
      
      public List<IProgramVariable> createDescendants(IProgramVariable var, IProgramObject type) {
         // Clearing first keeps results from a previous call on the same visitor out of this one.
         descendants.clear();
         parent = var;
         type.accept(this);
         // add them to the location tree
         parent.getNode().addChildren(0, new ArrayList<>(descendants));
         return new ArrayList<IProgramVariable>(descendants);
      }
      
      @Override
      public void visitStructureType(IStructureType die) {
         System.out.println(new StringBuilder("*** ").append(die.getStructureTypeName()).toString());
         super.visitStructureType(die);
      }
      @Override
      public void visitMember(IMember die) {
         // TODO: color the member's location within the parent's location size
         ILocation first = parent.getLocation();
         // The member's location is the parent's location combined with the member's data-member
         // location.
         ILocation loc = new CascadedLocation(first, die.getDataMemberLocation());
         DescendantVariable var = new DescendantVariable(loc, die.getType());
         var.setName(die.getMemberName());
         descendants.add(var);
      }      
      @Override
      public void visitTypedef(ITypedef typedef) {
         IType type = typedef.getType();
         if (type != null)
            type.accept(this);
      }
      @Override
      public void visitPointerType(IPointerType die) {
         // A pointer yields one child named by prefixing "*" to the parent's name (p becomes
         // "*p"); its location dereferences the parent's value.
         ILocation ptr = parent.getLocation();
         IType type = die.getType();
         DescendantVariable variable = new DescendantVariable(new Pointer32Location(ptr, type), type);
         // TODO: ugly type
         variable.setName(new StringBuilder("*").append(parent.getName()).toString());
         descendants.add(variable);
      }
      private List<ProgramVariable> descendants = new LinkedList<ProgramVariable>();
   }
   static class DescendantVariable extends ProgramVariable {
      private IType type;
      private ILocation location;
      
      public DescendantVariable(ILocation location, IType type) {
         // No abbreviation, attributes or region back this entry. Type and location are held in
         // fields, the tag is null, and accept does nothing, so visitors pass over it.
         super(null, null, null);
         putInterface(IProgramVariable.class, this);
         putInterface(ILocation.class, location);
         this.type = type;
         this.location = location;
      }

      @Override
      public void accept(IProgramVisitor v) { }
      @Override
      public ILocation getLocation() {
         return location;
      }
      @Override
      public Tag getTag() {
         return null;
      }
      @Override
      public IType getType() {
         return type;
      }
      
   }
}
