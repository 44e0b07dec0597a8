package com.fentarex.android.internal
