package pl.aldelin.javapos.data;

import pl.aldelin.javapos.utils.printer.LegacyPacketBuilder;

/**
 * Klasa zawierająca dane identyfikacyjne operatora i kasy.
 */
public class POSAndClerkId {

    /**
     * Both fields start as null, so a new object adds nothing to a packet.
     */
    private String ecrId;
    private String clerkId;

    /**
     * Zwraca żądany numer kasy.
     * <p>
     * Numer kasy nie jest uwzględniany, gdy pole jest puste ({@code null}).
     *
     * @return numer kasy albo wartość {@code null}.
     */
    public String getEcrId() {
        return ecrId;
    }

    /**
     * Ustawia numer kasy.
     *
     * @param ecrId numer kasy.
     * @see #getEcrId()
     */
    public void setEcrId(String ecrId) {
        this.ecrId = ecrId;
    }

    /**
     * Zwraca identyfikator operatora.
     * <p>
     * Pole jest opcjonalne i nie jest uwzględniane, gdy przyjmuje wartość {@code null}.
     *
     * @return identyfikator albo wartość {@code null}.
     */
    public String getClerkId() {
        return clerkId;
    }

    /**
     * Ustawia identyfikator operatora.
     *
     * @param clerkId identyfikator operatora.
     * @see #getClerkId()
     */
    public void setClerkId(String clerkId) {
        this.clerkId = clerkId;
    }

    /**
     * Dopisuje dane do polecenia drukarki fiskalnej.
     *
     * @param builder pakiet poleceń, do którego dopisywane są dane.
     * @return pakiet poleceń z dopisanymi danymi.
     */
    public LegacyPacketBuilder addToPacket(LegacyPacketBuilder builder) {
        // pusty numer kasy z separatorem, gdy podano tylko identyfikator operatora
        if (getEcrId() != null) {
            builder
                    .add("", getEcrId())
                    .optionalFieldSeparator();
        } else if (getClerkId() != null) {
            // Only the separator is written here, so the clerk id still lands in the second field.
            builder
                    .optionalFieldSeparator();
        }

        // Field order is ecr id, then clerk id. With neither set, nothing is appended and the
        // builder is returned unchanged.
        if (getClerkId() != null) {
            builder
                    .add("", getClerkId())
                    .optionalFieldSeparator();
        }

        return builder;
    }
}
