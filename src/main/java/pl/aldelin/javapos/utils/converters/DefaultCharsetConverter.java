/*
 * Converts between Java strings and single-byte code pages that differ from ASCII only in the
 * Polish letters listed in _utf8, using a byte table whose positions match _utf8. Subclasses pass
 * their table to UTF82byte and byte2UTF8, while this base class itself just uses the platform
 * default charset.
 */
package pl.aldelin.javapos.utils.converters;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.aldelin.javapos.utils.CharsetConverter;

public class DefaultCharsetConverter implements CharsetConverter
{
    protected final static String[] _utf8=new String[]{"ą","ć","ę","ł","ń","ó","ś","ż","ź","Ą","Ć","Ę","Ł","Ń","Ó","Ś","Ż","Ź"};

    protected byte[] UTF82byte(String src,Integer[] cTable)
    {
        try
        {
        // ASCII yields one byte per character, so result[i] lines up with src.charAt(i); Polish
        // letters start as a replacement byte and are overwritten below.
        byte [] result=src.getBytes("ASCII");
        String joined = String.join("",_utf8);
        for(int i=0;i<src.length();i++){
            int index=joined.indexOf(src.charAt(i));
            if(index!=-1) result[i]=cTable[index].byteValue();
        }
            return result;
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(MazoviaCharsetConverter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return src.getBytes();
            
    }
    protected String byte2UTF8(byte[] src,Integer[] cTable)
    {
        StringBuffer sb=new StringBuffer();
        Byte[] tab=new Byte[cTable.length];
        for(int i=0;i<cTable.length;i++) tab[i]=cTable[i].byteValue();
        List list=Arrays.asList(tab);
        for (int i=0;i<src.length;i++)
        {
            byte value=src[i];
            // Boxed bytes compare by signed value, so table entries above 0x7F still match the
            // bytes read from src; any other byte is cast straight to char.
            int tableIndex=list.indexOf(value);
            if(tableIndex!=-1)
            {
                sb.append(_utf8[tableIndex]);
            }
            else
                sb.append((char)value);
            
        }
        return sb.toString();
    }

    @Override
    public byte[] fromUTF8(String src) {
        return src.getBytes();
    }

    @Override
    public String toUTF8(byte[] src) {
        return new String(src);
    }
}
