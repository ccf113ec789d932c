package com.fenbenix.mediaplayer.data
