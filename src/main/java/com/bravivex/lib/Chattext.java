/*
 * Parses a string of tagged text lines into public fields, one record per FillNext call. Init
 * wraps the whole string in a reader, and each FillNext clears the fields and then reads lines
 * whose value starts after a three-character prefix until a lone dot ends the record.
 */
package com.bravivex.lib;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

public class Chattext implements Serializable {
    public int Status;
    public int Index;
    public int Size; // Total Size
    public int Mode;
    public String To;
    public String Fromid;
    public String Text;
    public int command_id;
    public String Room;
    public ByteArrayOutputStream ByteArray;
    public byte[] qnumber = null;
    public BufferedReader reader;

    public Chattext(String str) {
        Init(str);
    }

    public String getText() {
        return Text;
    }

    public String getTo() {
        return To;
    }

    public String getFromId() {
        return Fromid;
    }

    public String getRoom() {
        return Room;
    }

    public void Init(String str) {
        Status = 0;
        Index = 0;
        Size = 0;
        Mode = 0;
        To = "";
        Fromid = "";
        Text = "";
        command_id = 0;
        Room = "";
        reader = new BufferedReader(new StringReader(str), 8196);
        ByteArray = new ByteArrayOutputStream();
    }

    public int FillNext() throws NumberFormatException, IOException {
        // Index is left as it was; only Init zeroes it.
        Status = 0;
        Size = 0;
        Mode = 0;
        To = "";
        Fromid = "";
        Text = "";
        command_id = 0;
        Room = "";
        ByteArray.reset();
        String line;
        // Empty lines and lines with no known tag are skipped; for example SZ:12 sets Size to 12,
        // while a non-numeric value after CD, ST, MD or SZ throws NumberFormatException.
        while ((line = reader.readLine()) != null) {
            if (line.length() > 0) {
                if(line.indexOf("CD") == 0) {
                    command_id = Integer.parseInt(line.substring(3));
                } else if(line.indexOf("ST") == 0) {
                    Status = Integer.parseInt(line.substring(3));
                } else if(line.indexOf("MD") == 0) {
                    Mode = Integer.parseInt(line.substring(3));
                } else if(line.indexOf("SZ") == 0) {
                    Size = Integer.parseInt(line.substring(3));
                } else if(line.indexOf("FR") == 0) {
                    Fromid = line.substring(3);
                } else if(line.indexOf("RM") == 0) {
                    Room = line.substring(3);
                } else if(line.indexOf("TO") == 0) {
                    To = line.substring(3);
                } else if(line.indexOf("TX") == 0) {
                    Text = line.substring(3);
                } else if(line.indexOf("BF") == 0) {
                    // Several BF lines in one record are decoded and appended in order, so
                    // ByteArray holds their concatenation.
                    byte bytes[] = Base64.decode(line.substring(3));
                    ByteArray.write(bytes);
                } else if(line.equals(".")) {
                    return 1;
                } else if(line.equals("..")) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
