/*
 * Presents the registers of a location context as a register file whose reads and writes go
 * wherever the unwind rules say each register currently lives. The constructor wraps each register
 * of the context in a VirtualRegister carrying the rule for that register's index. On every access
 * the rule picks one of four places: the live register, a memory slot at the canonical frame
 * address plus an offset, another register, or the region an expression resolves to. The inherited
 * storage is dropped, so all data comes from those resolved regions.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.dwarf.IVirtualUnwindRuleset;
import com.torrazo.systemconsole.internal.core.RegisterFile;
import com.torrazo.systemconsole.program.model.ILocation;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Provide the cores registers in a manner consistent with the calling conventions within
 * the DWARF info.
 * 
 */
public class VirtualRegisterFile extends RegisterFile {
   private ILocation.ILocationContext context;
   private IVirtualUnwindRuleset unwindRules;
   
   public VirtualRegisterFile(String name, ILocation.ILocationContext lcontext, IVirtualUnwindRuleset rules) {
      super(name, 0, 0, lcontext.getRegisters().getByteOrder());
      // Registers set up by the superclass are discarded so that list positions match the regIDs
      // assigned below.
      registers.clear();
      int regID = 0;
      for (IRegion reg : lcontext.getRegisters().getDescendants()) {
         // regID is the register's position in getDescendants(), the same numbering the REGISTER
         // case uses to pick its target.
         registers.add(new VirtualRegister(regID, reg, rules.getRegisterRule(regID)));
         ++regID;
      }
      // remove the super's storage, since we really don't have any of our own
      storage = null;
      context = lcontext;
      unwindRules = rules;
   }
   
   class VirtualRegister extends Register {
      private final IRegion reg;
      private final IVirtualUnwindRuleset.IRegisterRule rule;
      VirtualRegister(int id, IRegion reg, IVirtualUnwindRuleset.IRegisterRule rule) {
         super(id);
         this.reg = reg;
         this.rule = rule;
      }
      public long getLengthInBytes() {
         return reg.getLengthInBytes();
      }
      public String getName() {
         return reg.getName();
      }
      /**
       * The address argument is ignored; the resolved region's whole value is copied into buffer
       * at its current position.
       */
      public void read(IAddress address, ByteBuffer buffer) throws Exception {
         IRegion region = getRegionForAccess();
         ByteBuffer value = region.getValue();
         buffer.put(value);
      }
      public void write(IAddress address, ByteBuffer buffer) throws Exception {
         IRegion region = getRegionForAccess();
         region.setValue(buffer);
      }
      
      /**
       * Resolution happens on every access, so the frame address is recomputed from the context
       * each time rather than cached.
       */
      protected IRegion getRegionForAccess() throws Exception {
         if (rule != null) {
            IVirtualUnwindRuleset.RuleKind kind = rule.getKind();
            switch(kind) {
               case SAME:
                  return reg;
               case OFFSET: {
                  // ++ location is same as last frame + offset
                  IAddress cfa = unwindRules.getCannonicalFrameAddress(context);
                  // Example: a frame address of 0x1000 and a rule offset of -8 give a slot at
                  // 0xFF8 spanning this register's byte length.
                  long offset = cfa.getLowerValue() + rule.getOffset();
                  IAddress addr = context.getMemory().createAddress(offset);
                  return context.getMemory().createSubRegionInBytes(getName(), addr, (int)getLengthInBytes());
               }
               case REGISTER: {  // ++ register is in offset's register
                  // For this kind the rule's offset holds a register index into the context's
                  // register list, not a byte offset.
                  return context.getRegisters().getDescendants().get(rule.getOffset());
               }
               case EXPRESSION: {
                  ILocation loc = rule.getExpression();
                  List<IRegion> parts = loc.locations(context);
                  // Only a single resolved region is accepted; zero or several pieces raise an
                  // exception to the caller of read or write.
                  if (parts.size() != 1)
                     throw new Exception("Invalid expression - doesn't resolve to single address");
                  IRegion part = parts.get(0);
                  // TODO: what do we do if it resolves to a register?  Something later up the code needs to check??
                  return context.getMemory().createSubRegionInBytes(getName(), part.getStart(), (int)getLengthInBytes());
               }
               default:
                  // A null rule and any kind not handled above both use the live register
                  // unchanged.
                  ; // fall through to SAME
            }
         }
         return reg;
      }
   }
}
