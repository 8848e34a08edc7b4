package jp.ne.velvevio.hallqr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QrDataTest {
    private static void assertParsed(String code, int method, int component, String serial) {
        QrData qr = new QrData(code);
        assertEquals(code, method, qr.getMethod());
        assertEquals(code, component, qr.getSerialType());
        assertEquals(code, serial, qr.getSerial());
    }

    @Test
    public void eachFormatGivesItsMethodPartAndSerial() {
        assertParsed("M103051123456", QrData.M_NIKKOSO, QrData.COMP_CELL, "03-G2-? M123456");
        assertParsed("K203130123456", QrData.M_NIKKOSO, QrData.COMP_FRAME, "03-A K123456");
        assertParsed("#FRF-01", QrData.M_GSCM, QrData.COMP_FRAME, "F-01");
        assertParsed("#BD123", QrData.M_GSCM, QrData.COMP_BOARD, "123");
        assertParsed("*2*XYZ", QrData.M_SMAP, QrData.COMP_FRAME, "XYZ");
        assertParsed("1A-2345", QrData.M_NICHIDENKYO, QrData.ST_NONE, "1A-2345");
        assertParsed("29876", QrData.M_NICHIDENKYO, QrData.COMP_BOARD, "29876");
        assertParsed("A123456789", QrData.M_ENTERRISE, QrData.COMP_CELL, "123456789");
        assertParsed("B1234567", QrData.M_ENTERRISE, QrData.COMP_BOARD, "1234567");
    }

    @Test
    public void anUnknownCodeHasNoMethod() {
        assertParsed("X103051123456", QrData.M_NONE, QrData.ST_NONE, "");
        assertParsed("A12345678X", QrData.M_NONE, QrData.ST_NONE, "");
    }
}
