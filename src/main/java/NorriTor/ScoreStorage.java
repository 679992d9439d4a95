/*
 * Keeps an int array as record 1 of a named RecordStore, written as consecutive four-byte ints by
 * DataOutputStream and read back the same way. saveScores creates that record when the store is
 * empty and then overwrites it; loadScores reads it back into a fixed fourteen-slot array. Each
 * method opens the store itself and closes it in its finally block, so no store stays open between
 * calls.
 */
package NorriTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreStorage
{

    public ScoreStorage()
    {
    }

    /**
     * Reads fourteen ints from record 1 of store storeName; returns null only if the store cannot
     * be opened or read.
     */
    public static int[] loadScores(String storeName, int count, int recordId)
    {
        int size = 14;
        RecordStore recordstore = null;
        ByteArrayInputStream inputstream = null;
        DataInputStream datainputstream = null;
        int scores[] = new int[size];
        try
        {
            recordstore = RecordStore.openRecordStore(storeName, true);
            // A new store gets an empty record 1, and the freshly allocated array is returned, so
            // a first run reads as fourteen zeros.
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(null, 0, 0);
            else
            {
                byte data[] = recordstore.getRecord(1);
                // A record added empty has no data, so the scores stay zero.
                if(data != null)
                {
                    try
                    {
                        inputstream = new ByteArrayInputStream(data);
                        datainputstream = new DataInputStream(inputstream);
                        // A record shorter than 56 bytes makes readInt throw EOFException, which
                        // the catch below swallows; a 20-byte record fills entries 0 to 4 and
                        // leaves the rest zero.
                        for(int n = 0; n < size; n++)
                            scores[n] = datainputstream.readInt();

                        datainputstream.close();
                    }
                    catch(IOException ioexception) { }
                }
            }
        }
        catch(RecordStoreException recordstoreexception)
        {
            // The finally block still closes the store before null reaches the caller.
            return null;
        }
        finally
        {
            if(datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch(Exception exception2) { }
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception3) { }
        }

        return scores;
    }

    public static boolean saveScores(String storeName, int scores[], int recordId)
    {
        RecordStore recordstore = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            recordstore = RecordStore.openRecordStore(storeName, true);
            // Record 1 must exist first, because setRecord on a missing id throws
            // InvalidRecordIDException.
            while(recordstore.getNumRecords() <= 0) 
                recordstore.addRecord(null, 0, 0);
            // Each int takes four bytes, so ten scores make a 40-byte record.
            for(int j = 0; j < scores.length; j++)
                dataoutputstream.writeInt(scores[j]);

            byte data[] = bytearrayoutputstream.toByteArray();
            recordstore.setRecord(1, data, 0, data.length);
            // The finally block runs and closes the store before true is returned.
            return true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                dataoutputstream.flush();
                dataoutputstream.close();
            }
            catch(Exception exception1) { }
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception3)
                {
                    exception3.printStackTrace();
                }
        }
        // Reached only after an exception, so false means the record may not have been written.
        return false;
    }

    public static int getRecordCount(String storeName)
    {
        RecordStore recordstore = null;
        int count = 0;
        try
        {
            // Opening with create set to true makes a missing store here, so it reports zero
            // records.
            recordstore = RecordStore.openRecordStore(storeName, true);
            count = recordstore.getNumRecords();
        }
        catch(Exception exception) { }
        finally
        {
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
        }
        // Stays zero if opening or counting fails, so a failure looks the same as an empty store.
        return count;
    }
}
