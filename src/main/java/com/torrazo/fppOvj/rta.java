/*
 * Applies command-line arguments to an FPPoverVJ window. It selects a combo box entry, runs
 * jThread2, builds a VJ_Downloader and, given an .rbf path, reads it and starts an encode download
 * before closing the window. The arguments are held in a static field, so all instances share the
 * latest array.
 */
package com.torrazo.fppOvj;

public class rta
{
    public static String[] args;

    FPPoverVJ fovj;
    public rta(String [] argss, FPPoverVJ fovj)
    {
        rta.args = argss;
        this.fovj = fovj;
    }
    public void reconfig()
    {
        if(rta.args.length>2){
            // Any third argument containing "0" picks index 0, such as "10"; any other value picks
            // index 1.
            if(rta.args[2].contains("0"))
                fovj.jComboBox1.setSelectedIndex(0);
            else fovj.jComboBox1.setSelectedIndex(1);
            
        }
        else
            fovj.jComboBox1.setSelectedIndex(0);
        
        fovj.jComboBox1.setEditable(true);
        fovj.jThread2.run();
        fovj.vjd=new VJ_Downloader(this.fovj,fovj.vj_inf,33);
        String file_path="";
        // Needs at least two arguments; with fewer, this is skipped and closethis still runs.
        if(rta.args.length>1 && rta.args[1].length()!=0 && rta.args[1].contains(".rbf")){
            System.out.println("configuring with "+rta.args[1]);
            file_path=rta.args[1];
            try
            {

                fovj.readFile_rta(file_path);
                // Relies on r_data and file_size being filled by readFile_rta just before.
                fovj.vjd.start_encode_download(fovj.r_data, fovj.file_size);


            }catch (Exception e)
            {
              // Errors are only printed, so closethis still runs after a failed read.
              System.out.println(e);
            }

        }
        fovj.closethis();
        fovj=null;
    }
}
