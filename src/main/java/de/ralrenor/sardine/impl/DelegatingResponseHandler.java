/*
 * Answers each parsed MultiStatus by returning it unchanged through passThrough, so a subclass can
 * alter the result by overriding that method. It keeps the SardineImpl it was created with.
 */
package de.ralrenor.sardine.impl;

import de.ralrenor.sardine.impl.handler.caldav.CalDavResponseHandler;
import de.ralrenor.sardine.impl.handler.caldav.xml.MultiStatus;

class DelegatingResponseHandler extends CalDavResponseHandler<MultiStatus> {

    final SardineImpl owner;

    DelegatingResponseHandler(SardineImpl sardineImpl) {
      this.owner = sardineImpl;
    }

    @Override
    public MultiStatus handleMultistatus(MultiStatus multistatus) {
      return this.passThrough(multistatus);
    }

    public MultiStatus passThrough(MultiStatus multistatus) {
      return multistatus;
    }
  }
