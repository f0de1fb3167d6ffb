package com.ixlevan.usaflorida;

	final class StreamInfoListener implements TrackInfoTask.Listener {
		final AudioItem item;
		final Radio97935 owner;
		
		StreamInfoListener(Radio97935 owner,AudioItem item){
			this.owner      = owner;
			this.item       = item;
		}
		
		@Override
		public  final void onInfo(TrackInfo2 di) {
			owner.showStreamInfo(item,di);
	    }

		@Override
		public final void onFailure(String html,int reason) {
			// Only reasons -3 and -1 keep the failing HTML on the owner; other failure reasons are
			// ignored.
			if      (reason == -3 ||
					 reason == -1){
					 owner.lastBadHtml = html;							
	    	}
		}

	}
