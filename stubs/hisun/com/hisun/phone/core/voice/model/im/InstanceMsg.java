// Stand-in for the Hisun (Ronglian CCP) IM SDK's message base class; serializable so a result can
// travel in a Bundle.
package com.hisun.phone.core.voice.model.im;

import java.io.Serializable;

public abstract class InstanceMsg implements Serializable {
	private static final long serialVersionUID = 1L;
}
