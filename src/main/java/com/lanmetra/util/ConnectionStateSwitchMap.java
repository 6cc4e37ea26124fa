package com.lanmetra.util;
