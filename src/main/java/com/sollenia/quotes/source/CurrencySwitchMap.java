package com.sollenia.quotes.source;
