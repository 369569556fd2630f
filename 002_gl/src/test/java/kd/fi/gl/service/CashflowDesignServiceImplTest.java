package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

class CashflowDesignServiceImplTest {
    private final CashflowDesignService service = new CashflowDesignServiceImpl();

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void presettingForAnOrgWithoutABookIsRefused() {
        Date day = new Date(0L);
        KDBizException main = assertThrows(KDBizException.class, () -> service.preset(85001L, 85002L, day, day));
        assertEquals("未找到相应账簿。", main.getMessage());
        KDBizException cf = assertThrows(KDBizException.class, () -> service.presetCf(85001L, 85002L, day, day));
        assertEquals("未找到相应账簿。", cf.getMessage());
    }
}
