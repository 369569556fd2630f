package kd.fi.gl.service.dtxservice;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class AttachmentsCopyServiceTest {

    @Test
    void otherParameterTypesAreRejected() {
        assertThrows(KDBizException.class, () -> new AttachmentsCopyService().execute(Map.of(1L, 2L), null));
        assertThrows(KDBizException.class, () -> new AttachmentsCopyService().execute(null, null));
    }
}
