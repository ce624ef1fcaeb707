/*
 * Checks that the custom mapping adds the change order, change request and change analysis
 * exposition classes, in that order, to the List handed in as dictionary. Anything else handed in
 * is refused with a RuntimeException.
 */
package com.lanvebex.changegovernance.ekl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.enovia.changeorder.ekl.ChangeOrderEKLExposition;
import com.lanvebex.enovia.changerequest.ekl.ChangeAnalysisEKLExposition;
import com.lanvebex.enovia.changerequest.ekl.ChangeRequestEKLExposition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PLMJUnifiedChgGovernanceServerCustoMappingTest {

    @Test
    void registersTheChangeTypesInTheDictionaryHandedIn() {
        List<Class<?>> dictionary = new ArrayList<>();
        // add accepts any object and fills the list in place, so the list itself is what gets
        // checked.
        new PLMJUnifiedChgGovernanceServerCustoMapping.KwePLMJUnifiedChgGovernanceServerCustoMapping().add(dictionary);
        assertEquals(List.of(ChangeOrderEKLExposition.class, ChangeRequestEKLExposition.class, ChangeAnalysisEKLExposition.class), dictionary);

        // A String handed in as dictionary is refused with the message below.
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> new PLMJUnifiedChgGovernanceServerCustoMapping.KwePLMJUnifiedChgGovernanceServerCustoMapping().add("no dictionary"));
        assertEquals("EKL Unified Change functions are not supported", refused.getMessage());
    }
}
