/*
 * Mazovia variant of the converter: both directions go through the base class helpers with the
 * _mazovia table, whose entry i is the byte for _utf8[i].
 */
package pl.aldelin.javapos.utils.converters;

public final class MazoviaCharsetConverter extends DefaultCharsetConverter
{
    private final static Integer[] _mazovia=new Integer[]{0x86,0x8D,0x91,0x92,0xA4,0xA2,0x9E,0xA7,0xA6,0x8F,0x95,0x90,0x9C,0xA5,0xA3,0x98,0xA1,0xA0};

    @Override
    public byte[] fromUTF8(String src)
    {
        return UTF82byte(src,_mazovia);
    }

    @Override
    public String toUTF8(byte[] src) 
    {
     return byte2UTF8(src,_mazovia);
    }
}
