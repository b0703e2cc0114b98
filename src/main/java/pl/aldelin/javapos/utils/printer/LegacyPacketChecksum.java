/*
 * Computes a one-byte XOR checksum: it starts at 0xFF, XORs in every byte, and prints the low
 * eight bits as two uppercase hex digits, so {0x01} gives FE.
 */
package pl.aldelin.javapos.utils.printer;

public final class LegacyPacketChecksum {
    private byte[] data;

    public LegacyPacketChecksum(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        int checksum = 0xFF;
        for(int i = 0; i < data.length; i++) {
            checksum = checksum ^ data[i];
        }

        return String.format("%02X", checksum & 0xFF);    
    }
}
