/*
 * Pins down Callback.wrap: a wrapper passes calls on to its target until the first onSuccess or
 * onError, then drops every later call, progress included. Each wrapper keeps its own settled
 * state while sharing the target.
 */
package com.rallero.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CallbackTest {

    @Test
    public void wrapSettlesOnceAndWrappingAWrapperGivesItBack() {
        List<String> heard = new ArrayList<>();
        Callback<String> target = new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                heard.add("success " + result);
            }

            @Override
            public void onError(Throwable t) {
                heard.add("error " + t.getMessage());
            }

            @Override
            public void onProgress(int progress) {
                heard.add("progress " + progress);
            }
        };

        Callback.WrapCallback<String> successFirst = target.wrap();
        successFirst.onProgress(10);
        successFirst.onSuccess("a");
        successFirst.onError(new Exception("late"));
        successFirst.onSuccess("b");
        successFirst.onProgress(90);

        Callback.WrapCallback<String> errorFirst = target.wrap();
        errorFirst.onError(new Exception("e"));
        errorFirst.onSuccess("c");

        // errorFirst still delivers its error after successFirst has settled, so settling belongs
        // to each wrapper, not to the target.
        assertEquals(Arrays.asList("progress 10", "success a", "error e"), heard);
        // Wrapping a wrapper gives back the same object, so wrapping twice adds no second layer.
        assertSame(successFirst, successFirst.wrap());
    }
}
