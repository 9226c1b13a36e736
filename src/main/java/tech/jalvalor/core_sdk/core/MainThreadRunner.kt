package tech.jalvalor.core_sdk.core

import tech.jalvalor.altenia.core.domain.manager.ThreadManager

/** The SDK's thread helper goes by these names too; it is one object, [ThreadManager]. */
internal typealias MainThreadRunner = ThreadManager
internal typealias SdkExecutor = ThreadManager
