/*
 * Holds one source file's text as a Swing plain document and attaches debugger data to each line
 * element as attributes: line-to-address mappings, disassembled instructions and breakpoints. The
 * full constructor registers itself on the node, loads the text, then under the write lock
 * attaches mappings for this file and disassembly for mapped lines. Public line accessors take
 * 1-based line numbers, while element indices are 0-based. Changes that only touch attributes or
 * the stack-frame list fire one CHANGE event covering the whole document.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IAssembly;
import com.torrazo.systemconsole.debugger.IBreakpoint;
import com.torrazo.systemconsole.debugger.IStackFrame;
import com.torrazo.systemconsole.program.ISourceDocument;
import com.torrazo.systemconsole.program.ISourceDocumentMaker;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.program.model.ILineMapping;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;

public class SourceDocument extends PlainDocument implements ISourceDocument
{
   /**
    * Returns the breakpoint stored on the line element, or null when the line has none.
    */
   public static IBreakpoint getBreakpointAtLine(Element line)
   {
      return (IBreakpoint)line.getAttributes().getAttribute(BREAKPOINT);
   }

   public static Integer getCountAtLine(Element line)
   {
      return (Integer)line.getAttributes().getAttribute(COUNT);
   }

   static void setCountAtLine(Element line)
   {
   }

   public SourceDocument()
   {
      this.file=null;
      this.node=null;
   }

   /**
    * Text must be loaded before the mappings are added, because mappings index line elements that
    * exist only once the text is inserted.
    */
   public SourceDocument(ISystemNode node,ICompileUnit cu,File f,InputStream in) throws Exception
   {
      this.node=node;
      this.file=f;

      node.putInterface(ISourceDocument.class,this);
      node.putInterface(Document.class,this);

      loadFile(in);

      // The write lock is taken because attributes are changed directly on the elements, outside
      // the normal insert and remove path.
      writeLock();
      try
      {
         addAddressMappings(cu);
         IAssembly asm=node.<IAssembly>getInterface(IAssembly.class);
         if (asm!=null)
            addAssemblyInstructions(asm);

         notifyEntireDocumentChanged();

      }
      finally
      {
         writeUnlock();
      }
   }

   public ISystemNode getNode()
   {
      return node;
   }

   public ICompileUnit getCompilationUnit()
   {
      return node.<ICompileUnit>getInterface(ICompileUnit.class);
   }

   public int getLineCount()
   {
      // PlainDocument always keeps a line element after the last newline; it is counted only when
      // it holds text. For example, "a\nb\n" has three elements and reports two lines.
      Element root=getDefaultRootElement();
      int n=root.getElementCount();
      Element last=root.getElement(n-1);
      return last.getEndOffset()-last.getStartOffset()>1 ? n : n-1;
   }

   /**
    * Reads in 4096-character chunks using the platform default charset and appends each chunk at
    * the end; the stream is not closed here.
    */
   void loadFile(InputStream is) throws IOException,BadLocationException
   {
      Reader in=new InputStreamReader(is);
      char [] buff=new char[4096];

      int nch;
      while ((nch=in.read(buff,0,buff.length))!=-1)
      {
         insertString(getLength(),new String(buff,0,nch),null);
      }
   }

   void addAddressMappings(ICompileUnit cu)
   {
      Element lineMap=getDefaultRootElement();

      for (ILineMapping lm : cu.getAllLineMappings())
      {
         File f=lm.getFile();

         if (f.equals(getFile()))
         {
            AbstractElement line=(AbstractElement)lineMap.getElement(lm.getLineNumber()-1);
            List<ILineMapping> maps=getAddressInfo(line);

            if (maps==null)
            {
               maps=new LinkedList();
               line.addAttribute(ADDRESS_RANGE,maps);
            }

            maps.add(lm);
         }
      }
   }

   /**
    * All mappings of a line are disassembled together; on failure the error is logged at SEVERE
    * with the 0-based line index, that line gets no assembly and the remaining lines still
    * proceed.
    */
   void addAssemblyInstructions(IAssembly asm)
   {
      Element root=getDefaultRootElement();
      int nlines=root.getElementCount();

      for (int i=0;i<nlines;++i)
      {
         Element line=root.getElement(i);
         List<ILineMapping> regions=getAddressInfo(line);

         if (regions!=null)
         {
            try
            {
               java.util.List<IAssembly.IInstruction> alines=asm.disassemble(new ArrayList<com.torrazo.systemconsole.core.IRegion>(regions));
               ((AbstractElement)line).addAttribute(ASSEMBLY,alines);
            }
            catch (Exception e)
            {
               Logger l=node.<Logger>getInterface(Logger.class);

               l.log(Level.SEVERE,e.getMessage()+" No assembly for line "+Integer.valueOf(i),e);
            }
         }
      }
   }

   /**
    * The text runs to the element's end offset, so it includes the line's trailing newline; null
    * is returned if the range is rejected.
    */
   public String getLineText(int lineNo)
   {
      Element e=getLine(lineNo);
      int offs0=e.getStartOffset();
      int offs1=e.getEndOffset();
      String txt=null;

      try
      {
         txt=getText(offs0,offs1-offs0);
      }
      catch (BadLocationException ble)
      {
         txt=null;
      }

      return txt;
   }

   public Element getLine(int lineNo)
   {
      Element lineMap=getDefaultRootElement();
      int n=lineMap.getElementCount();

      if (--lineNo>=0 && lineNo<n)
         return lineMap.getElement(lineNo);

      return null;
   }

   public List<ILineMapping> getAddressInfoAtLine(int line)
   {
      return getAddressInfo(getLine(line));
   }

   public List<ILineMapping> getAddressInfo(Element line)
   {
      return (List<ILineMapping>)line.getAttributes().getAttribute(ADDRESS_RANGE);
   }

   public List<IAssembly.IInstruction> getAssemblyAtLine(int line)
   {
      return getAssembly(getLine(line));
   }

   public List<IAssembly.IInstruction> getAssembly(Element line)
   {
      return (List<IAssembly.IInstruction>)line.getAttributes().getAttribute(ASSEMBLY);
   }

   public String getSourceFilename()
   {
      return name;
   }

   public void setSourceFilename(String name)
   {
      this.name=name;
   }

   public File getFile()
   {
      return file;
   }

   public void setFile(File file)
   {
      this.file=file;
   }

   public void addProfileAnnotations()
   {
   }

   /**
    * Read-only view; the list changes only through addStackFrame and removeStackFrame.
    */
   public List<IStackFrame> getStackFrames()
   {
      return Collections.unmodifiableList(frames);
   }

   /**
    * The event spans offset 0 to the document length, so views refresh every line even though no
    * text changed.
    */
   protected void notifyEntireDocumentChanged()
   {
      DocumentEvent evt=new DefaultDocumentEvent(0,getLength(),DocumentEvent.EventType.CHANGE);
      fireChangedUpdate(evt);
   }

   public void addBreakpoint(IBreakpoint bp)
   {
      writeLock();
      try
      {
         int index=bp.getLine()-1;
         Element root=getDefaultRootElement();
         AbstractElement line=(AbstractElement)root.getElement(index);

         line.addAttribute(BREAKPOINT,bp);
         notifyEntireDocumentChanged();
      }
      finally
      {
         writeUnlock();
      }
   }

   public void addStackFrame(IStackFrame f)
   {
      writeLock();
      try
      {
         frames.add(f);
         notifyEntireDocumentChanged();
      }
      finally
      {
         writeUnlock();
      }
   }

   public void removeStackFrame(IStackFrame f)
   {
      writeLock();
      try
      {
         frames.remove(f);
         notifyEntireDocumentChanged();
      }
      finally
      {
         writeUnlock();
      }
   }

   private List<IStackFrame> frames=new java.util.ArrayList();
   private File file;
   protected final ISystemNode node;
   private String name;

   /**
    * Keys under which the per-line values are stored in each line element's attribute set.
    */
   public static final String COUNT="count",BREAKPOINT="bp",ADDRESS_RANGE="addr",ASSEMBLY="asm";

   /**
    * Factory that builds documents through the full constructor, reordering its arguments to
    * match.
    */
   public static class Maker implements ISourceDocumentMaker
   {
      public ISourceDocument createSourceDocument(ISystemNode node,
                                                  InputStream in,File f,ICompileUnit cu) throws Exception
      {
         return new SourceDocument(node,cu,f,in);
      }
   }
}
