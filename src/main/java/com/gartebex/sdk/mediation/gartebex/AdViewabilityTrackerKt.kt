package com.gartebex.sdk.mediation.gartebex
