package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.program.model.ProgramVisitor;
import com.torrazo.systemconsole.dwarf.IDebugInformationEntry;
import com.torrazo.systemconsole.program.model.IFormalParameter;
import com.torrazo.systemconsole.program.model.ILocation;
import com.torrazo.systemconsole.program.model.IMember;
import com.torrazo.systemconsole.program.model.IPointerType;
import com.torrazo.systemconsole.program.model.IStructureType;
import com.torrazo.systemconsole.internal.dwarf.AbstractLocation;
import com.torrazo.systemconsole.internal.dwarf.CascadedLocation;
import com.torrazo.systemconsole.internal.dwarf.TypeToSize;
import com.torrazo.systemconsole.internal.dwarf.TypeToString;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.internal.core.SubRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IVariable;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemObject;
import com.torrazo.systemconsole.internal.core.Utility;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A debugger variable is an entity that is associated with a location in 
 * memory and a data type either defined in the source or by the system, e.g., 
 * a local variable, a function parameter, a function return value, etc. 
 */
public class Variable extends SystemObject implements IVariable {

    /**
     * Creates a new variable from a function parameter.
     * 
     * @param node The node of the new variable.
     * @param param The function parameter.
     */
    public Variable(ISystemNode node, IFormalParameter param) {
        // Location and type come from the DWARF parameter. The DIE and its name are then stored on
        // the node as well.
        this(node, param.getLocation(), param.getType());
        node.putInterface(IFormalParameter.class, param);
        node.setName(param.getName());
    }

    /**
     * Creates a new variable  from a regular variable. 
     * 
     * @param node The node of the new variable.
     * @param var The regular variable.
     */
    public Variable(ISystemNode node, com.torrazo.systemconsole.program.model.IVariable var) {
        // Same as the parameter constructor, but for a DWARF variable entry.
        this(node, var.getLocation(), var.getType());
        node.putInterface(com.torrazo.systemconsole.program.model.IVariable.class, var);
        node.setName(var.getName());
    }

    /**
     * Creates a new variable.
     * 
     * @param node The node of the new variable.
     * @param location The location of the variable.
     * @param type The type of the variable.
     */
    public Variable(ISystemNode node, ILocation location, IDebugInformationEntry type) {
        super(node);
        // The node exposes both the variable and its location; VariableSet reads ILocation from
        // the node, not from this object.
        node.putInterface(IVariable.class, this);
        node.putInterface(ILocation.class, location);

        this.type = type;
    }

    /*
     * @see com.torrazo.systemconsole.debugger.IVariable#getSize()
     */
    public int getSize() {
        TypeToSize typesize = new TypeToSize();
        int size = typesize.convertToSize(this.type);

        return size;
    }

    /*
     * @see com.torrazo.systemconsole.debugger.IVariable#getDescendantVariables()
     */
    public List<IVariable> getDescendantVariables() {
        // Descendants are built once and then cached. Later changes to hasDescendants are not
        // seen.
        if (this.descendants == null && hasDescendants() == true) {
            this.descendants = new DescendantCreationVisitor().createDescendants(this, this.type);
        }

        // Returns null, not an empty list, when the type has no descendants.
        return this.descendants != null ? this.descendants.getItems() : null;
    }

    /*
     * @see com.torrazo.systemconsole.debugger.IVariable#getName()
     */
    public String getName() {
        return this.node.getName();
    }

    /*
     * @see com.torrazo.systemconsole.debugger.IVariable#getType()
     */
    public String getType() {
        TypeToString converter = new TypeToString();
        return converter.convertToString(this.type);
    }

    /*
     * @see com.torrazo.systemconsole.debugger.IVariable#hasDescendants()
     */
    public boolean hasDescendants() {
        HasDescendantVisitor query = new HasDescendantVisitor();
        return query.hasDescendants(this.type);
    }

    private IDebugInformationEntry type;
    private ObservableList<IVariable> descendants;

    /**
     * Location of a pointer's target. The pointer is read as an unsigned 32-bit address, and the
     * region is the size of the pointed-to type. For example, a pointer holding 0x1000 to a 4-byte
     * type gives the region 0x1000 to 0x1003.
     */
    static class Pointer32Location extends AbstractLocation {
        Pointer32Location(ILocation pointer, IDebugInformationEntry type) {
            this.pointer = pointer;
            this.type = type;
        }

        /*
         * @see com.torrazo.systemconsole.program.model.ILocation#locations(com.torrazo.systemconsole.program.model.ILocation.ILocationContext)
         */
        public List<IRegion> locations(ILocation.ILocationContext context) throws Exception {
            
            // The pointer is read on every evaluation, so the region follows the pointer's current
            // value.
            ByteBuffer value = pointer.getValue(context);
            TypeToSize typesize = new TypeToSize();
            int size = typesize.convertToSize(type);
            
            // Read as unsigned, so an address such as 0x80000000 stays positive in the long.
            long addr = Utility.getUnsigned32(value);
            SubRegion r = new SubRegion(context.getMemory(), addr);
            r.setLength(size);

            return Collections.singletonList((IRegion) r);
        }

        private ILocation pointer;
        private IDebugInformationEntry type;
    }

    /**
     * Only structure and pointer types count as having descendants. Every other DIE kind leaves
     * the flag false.
     */
    static class HasDescendantVisitor extends ProgramVisitor {
        /**
         * Checks if a given type has descendants. 
         * 
         * @param die The type to check.
         * @return true if it has descendants.
         */
        public boolean hasDescendants(IDebugInformationEntry die) {
            // Reset so that one visitor can be used for several queries.
            hasDescendants = false;
            die.accept(this);

            return hasDescendants;
        }

        @Override
        public void visitStructureType(IStructureType die) {
            hasDescendants = true;
        }

        @Override
        public void visitPointerType(IPointerType die) {
            hasDescendants = true;
        }

        boolean hasDescendants;
    }

    static class DescendantCreationVisitor extends ProgramVisitor {

        /**
         * Creates a list of descendants.
         * 
         * @param var The parent variable.
         * @param type The parent variable type.
         * 
         * @return A list of the descendant variables of the parent node.
         */
        public ObservableList<IVariable> createDescendants(IVariable var, IDebugInformationEntry type) {
            // Clears the nodes from any previous call so they are not added twice.
            descendants.clear();
            this.parent = var;

            ObservableList<IVariable> list = new ObservableList<IVariable>(var.getNode(), IVariable.class);
            type.accept(this);
            if (descendants.isEmpty() == false) {
                // Descendant nodes are inserted at the front of the parent's children, in visit
                // order.
                var.getNode().addChildren(0, descendants);
            }

            return list;
        }

        @Override
        public void visitStructureType(IStructureType die) {
            super.visitStructureType(die);
        }

        @Override
        public void visitMember(IMember die) {
            SystemNode n = new SystemNode(die.getName());
            ILocation first = this.parent.getNode().getInterface(ILocation.class);
            IDebugInformationEntry type = die.getType();

            // A member's location is the parent's location cascaded with the member's data-member
            // location. The Variable constructor registers itself on n, so nothing else holds it.
            new Variable(n, new CascadedLocation(first, die.getDataMemberLocation()), type);
            descendants.add(n);
        }

        @Override
        public void visitPointerType(IPointerType die) {
            // The pointer child is named after its parent with a leading star, e.g. "*p" for "p".
            SystemNode n = new SystemNode("*" + this.parent.getName());
            ILocation ptr = this.parent.getNode().getInterface(ILocation.class);
            IDebugInformationEntry type = die.getType();

            // The pointer's own location is passed, not its value, so the target is resolved when
            // it is evaluated.
            new Variable(n, new Pointer32Location(ptr, type), type);
            descendants.add(n);
        }

        List<ISystemNode> descendants = new LinkedList<ISystemNode>();
        IVariable parent;
    }
}
