package dev.elbelia;

import org.junit.jupiter.api.Test;
import standin.HostSession;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ElbeLiaClientTest {
    @Test
    void fabricStartsTheModFromItsMetadataAndItAnswersTypedLines() throws Exception {
        List<String> printed = HostSession.type("/elbelia nosuchcommand");
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("[host] elbelia 2.0.0 loaded")), printed::toString);
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("[error] Unknown or incomplete command")), printed::toString);
    }
}
