package pl.aldelin.javapos.utils;

import jpos.JposConst;
import jpos.JposException;

import pl.aldelin.javapos.utils.i18n.I18n;

public class Utils {
    /**
     * Görsevdeki bir değeri bir sözlükten eşleştilern değer ile değiştir.
     * @param val Değiştilecek değer
     * @param from Sözlükteki giriş değerleri
     * @param to Sözlükteki çıkış değerleri
     * @return Çevirilen değer
     * @throws JposException Değişecek değer bulunamaz ise döner. 
     */
    public static int lookupTranslate(int val, int[] from, int[] to) throws JposException {
        // Maps val through parallel arrays: with from {1,2,3}, to {10,20,30} and val 2 the result
        // is 20. If from repeats a value, the first match wins.
        for(int j = 0; j < to.length; j++)
            if (from[j] == val) return to[j];
        // No match is treated as a bad argument and raises JPOS_E_ILLEGAL.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, I18n.tr("strInvalidParam"));
    }
}
