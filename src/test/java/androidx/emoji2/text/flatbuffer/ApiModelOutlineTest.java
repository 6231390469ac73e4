/*
 * Checks, under Robolectric, static helpers on Utf8Old$$ExternalSyntheticApiModelOutline0: five
 * factories that return ad-selection request builders, a TouchDelegateInfo wrapper, a setter for
 * EditorInfo content MIME types, and noOp. Each test builds through a helper and reads the result
 * back with the platform getter. A helper that dropped or altered a value would therefore fail an
 * equality or identity assertion. The two tests share only the seller and URI constants and need
 * no call order.
 */
package androidx.emoji2.text.flatbuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.AdSelectionFromOutcomesConfig;
import android.adservices.adselection.GetAdSelectionDataRequest;
import android.adservices.adselection.PersistAdSelectionResultRequest;
import android.adservices.adselection.ReportEventRequest;
import android.adservices.common.AdSelectionSignals;
import android.adservices.common.AdTechIdentifier;
import android.graphics.Region;
import android.net.Uri;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {

    /**
     * One identifier serves as the seller and as the only custom-audience buyer, so each request
     * can be checked against the same value.
     */
    private static final AdTechIdentifier SELLER = AdTechIdentifier.fromString("seller.example");
    /**
     * The same URI is used as decision logic, as trusted scoring signals and as selection logic
     * for the outcomes config.
     */
    private static final Uri LOGIC = Uri.parse("https://seller.example/logic.js");

    @Test
    public void adSelectionBuildersBuildTheirRequests() {
        // The builder gets seller, logic URI, a one-element buyer list, empty signals and an empty
        // per-buyer map before build(); only the seller is read back.
        AdSelectionConfig config = Utf8Old$$ExternalSyntheticApiModelOutline0.newAdSelectionConfigBuilder()
            .setSeller(SELLER).setDecisionLogicUri(LOGIC).setCustomAudienceBuyers(Collections.singletonList(SELLER))
            .setAdSelectionSignals(AdSelectionSignals.EMPTY).setSellerSignals(AdSelectionSignals.EMPTY)
            .setPerBuyerSignals(Collections.emptyMap()).setTrustedScoringSignalsUri(LOGIC).build();
        assertEquals(SELLER, config.getSeller());

        // The single ID 9L must come back as an equal one-element list, which shows the list
        // passes through build() unchanged.
        AdSelectionFromOutcomesConfig outcomes = Utf8Old$$ExternalSyntheticApiModelOutline0.newAdSelectionFromOutcomesConfigBuilder()
            .setSeller(SELLER).setAdSelectionIds(Collections.singletonList(9L))
            .setSelectionSignals(AdSelectionSignals.EMPTY).setSelectionLogicUri(LOGIC).build();
        assertEquals(Collections.singletonList(9L), outcomes.getAdSelectionIds());

        // Only the seller is set here, so the test also shows that build() accepts this request
        // with nothing else supplied.
        GetAdSelectionDataRequest data = Utf8Old$$ExternalSyntheticApiModelOutline0.newGetAdSelectionDataRequestBuilder()
            .setSeller(SELLER).build();
        assertEquals(SELLER, data.getSeller());

        PersistAdSelectionResultRequest persist = Utf8Old$$ExternalSyntheticApiModelOutline0.newPersistAdSelectionResultRequestBuilder()
            .setAdSelectionId(3L).setSeller(SELLER).setAdSelectionResult(new byte[] {1}).build();
        assertEquals(3L, persist.getAdSelectionId());

        // Unlike the other factories, this one takes its values as arguments: ID 5, key click,
        // data {} and the buyer destination flag, each checked against its getter below.
        ReportEventRequest report = Utf8Old$$ExternalSyntheticApiModelOutline0.newReportEventRequestBuilder(
            5L, "click", "{}", ReportEventRequest.FLAG_REPORTING_DESTINATION_BUYER).build();
        assertEquals(5L, report.getAdSelectionId());
        assertEquals("click", report.getKey());
        assertEquals("{}", report.getData());
        assertEquals(ReportEventRequest.FLAG_REPORTING_DESTINATION_BUYER, report.getReportingDestinations());
    }

    @Test
    public void viewHelpersPassTheirValuesThrough() {
        // A single 4 by 4 region maps to a view built on the Robolectric application, so the
        // wrapped info must report exactly one region.
        Map<Region, View> targets = Collections.singletonMap(new Region(0, 0, 4, 4), new View(RuntimeEnvironment.getApplication()));
        AccessibilityNodeInfo.TouchDelegateInfo info = Utf8Old$$ExternalSyntheticApiModelOutline0.newTouchDelegateInfo(targets);
        assertEquals(1, info.getRegionCount());

        EditorInfo editorInfo = new EditorInfo();
        String[] types = {"image/png"};
        // assertSame requires the helper to store the very array passed. The null call after it
        // requires the field to be cleared, not left as it was.
        Utf8Old$$ExternalSyntheticApiModelOutline0.setContentMimeTypes(editorInfo, types);
        assertSame(types, editorInfo.contentMimeTypes);
        Utf8Old$$ExternalSyntheticApiModelOutline0.setContentMimeTypes(editorInfo, null);
        assertNull(editorInfo.contentMimeTypes);

        // noOp takes and returns nothing; calling it only shows it runs without throwing.
        Utf8Old$$ExternalSyntheticApiModelOutline0.noOp();
    }
}
