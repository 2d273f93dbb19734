package com.weldezo.monqet.data
