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
     * Reads fourteen ints from record 1 of store s; returns null only if the store cannot be
     * opened or read.
     */
    public static int[] loadScores(String s, int i, int j)
    {
        int k;
        RecordStore recordstore;
        ByteArrayInputStream inputstream;
        DataInputStream datainputstream;
        k = 14;
        recordstore = null;
        inputstream = null;
        datainputstream = null;
        int ai[] = new int[k];
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
            // A new store gets one empty record so that record 1 exists for later setRecord calls;
            // the scores stay zero.
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(null, 0, 0);
            else
            {
                byte abyte0[] = recordstore.getRecord(1);
                if(abyte0 != null)
                {
                    // If the record holds fewer than fourteen ints, reading stops at the
                    // IOException and the rest stay zero.
                    try
                    {
                        inputstream = new ByteArrayInputStream(abyte0);
                        datainputstream = new DataInputStream(inputstream);
                        for(int k1 = 0; k1 < k; k1++)
                            ai[k1] = datainputstream.readInt();

                        datainputstream.close();
                    }
                    catch(IOException ioexception) { }
                }
            }
        }
        catch(RecordStoreException recordstoreexception)
        {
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

        return ai;
    }

    public static boolean saveScores(String s, int ai[], int i)
    {
        RecordStore recordstore;
        ByteArrayOutputStream bytearrayoutputstream;
        DataOutputStream dataoutputstream;
        recordstore = null;
        bytearrayoutputstream = new ByteArrayOutputStream();
        dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
            // setRecord fails on a record that does not exist, so an empty record 1 is added first
            // on a new store.
            while(recordstore.getNumRecords() <= 0) 
                recordstore.addRecord(null, 0, 0);
            for(int j = 0; j < ai.length; j++)
                dataoutputstream.writeInt(ai[j]);

            byte abyte0[] = bytearrayoutputstream.toByteArray();
            // The whole record is replaced; writing fewer than fourteen ints leaves loadScores
            // with zeros for the remainder.
            recordstore.setRecord(1, abyte0, 0, abyte0.length);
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
        return false;
    }

    public static int getRecordCount(String s)
    {
        RecordStore recordstore = null;
        int i = 0;
        try
        {
            // Create is true, so asking for the count makes an empty store; any failure returns 0.
            recordstore = RecordStore.openRecordStore(s, true);
            i = recordstore.getNumRecords();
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
        return i;
    }
}
