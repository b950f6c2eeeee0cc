package cn.elteren.wangfruit;

import static cn.elteren.wangfruit.Start.open;
import static cn.elteren.wangfruit.Start.web;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreConnectionTest {
  @Test public void startLoadsThePrimary() throws Exception {
    assertEquals(StoreConnection.PRIMARY + "/", web(open()).getUrl());
  }
}
