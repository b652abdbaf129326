/*
 * Writes a pipe-delimited stress-test file by copying one template record recordsToCreate times,
 * each copy with a distinct quoted ID made from the run's month, day, hour and minute plus a
 * counter. A template header line, if present, is copied once first.
 */
package brivibex.test.workflow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import brivibex.config.Logger;

public class StressTestData {

    public static void create(String templateFilePath, boolean bTemplateHasHeader, String targetFilePath, int recordsToCreate) throws FileNotFoundException {

        String idSubstPrefix = "ID_"+(new SimpleDateFormat("MMdd_HHmm").format(new Date()))+"_";
        
        Scanner ffScanner = new Scanner(new File(templateFilePath));
        
        String ffRecord = "";
        String ffheader = "";
        
        if(bTemplateHasHeader) ffheader = ffScanner.nextLine();
        ffRecord = ffScanner.nextLine();
        ffScanner.close();
        
        // The -1 limit keeps trailing empty fields, so "a||" gives three fields and the joined
        // output keeps the template's field count.
        String[] fieldsTemplate = ffRecord.split("\\|",-1);
        int indexID = 16;
        
        PrintStream streamOutFile = new PrintStream(new File(targetFilePath));
        if(bTemplateHasHeader) {
            Logger.info(ffheader);
            streamOutFile.println(ffheader);
        }
        
        for(int i=0; i<recordsToCreate; i++) {
            String id = idSubstPrefix +i;
            // Only array slot 16 is overwritten on each pass, so every other field matches the
            // template.
            fieldsTemplate[indexID] = "\""+id+"\"";
            String s = String.join("|", fieldsTemplate);
            Logger.info(s);
            streamOutFile.println(s);
        }
        streamOutFile.close();
    }

}
