/*
 * Maps each target platform for a new agent session to a display label and a fixed block of
 * instruction text for that platform. The getter rebuilds the block on every read by branching on
 * the receiver, and trimIndent strips the indentation shared by the literal's lines. Each block
 * ends by demanding a single-line HTML comment as a completion signal, so anything scanning output
 * for those markers depends on this wording. The companion lookup turns stored or user text back
 * into an entry by label.
 */
package com.ralvolor.agent.data

/** Target platform for a new agent session. */
enum class TargetPlatform(val label: String) {
    /**
     * The label is both the shown text and the key that from matches, so editing it changes which
     * inputs resolve; for example, from("ios") gives IOS but from("iPhone") gives null.
     */
    IOS("iOS"),
    WEBSITE("Website"),
    MACOS("macOS"),
    WINDOWS("Windows"),
    ANDROID("Android");

    /** The prompt block for this platform. */
    val promptInjection: String
        get() = when (this) {
            // The when has no else branch, so adding an entry without a branch here fails to
            // compile. This iOS block is the only one giving a Team ID and an IPA export path, and
            // its meta.json example uses bundleId with hasIPA true.
            IOS -> """
            [Target Platform: iOS]
            Build this as a SwiftUI iOS app. Follow these steps precisely:

            DEVELOPMENT:
            - Create the Xcode project using XcodeGen (project.yml) in the appropriate subfolder
            - Bundle ID format: com.example.<app-slug>
            - Team ID: YOUR_TEAM_ID, iOS 17.0+, Swift 5.9
            - Write clean, production-quality SwiftUI code
            - IMPORTANT: Register a custom URL scheme in the Info.plist so the app is launchable via deep link:
              CFBundleURLTypes → CFBundleURLSchemes → ["com.example.<app-slug>"]
              This allows iMake to detect the app is installed and open it directly.

            DISTRIBUTION (after the app compiles and works):
            1. Archive: xcodebuild archive -project <Name>.xcodeproj -scheme <Name> -configuration Release -sdk iphoneos -archivePath build/App.xcarchive CODE_SIGN_STYLE=Automatic DEVELOPMENT_TEAM=YOUR_TEAM_ID -allowProvisioningUpdates
            2. Export IPA: xcodebuild -exportArchive -archivePath build/App.xcarchive -exportPath build/ipa -exportOptionsPlist build/ExportOptions.plist -allowProvisioningUpdates
            3. Place the IPA, a meta.json, manifest.plist, and icon.png (512x512+) in ~/.devcluster/releases/<app-slug>/
            4. The meta.json must contain: {"name":"<App Name>","bundleId":"com.example.<slug>","version":"1.0","buildType":"Release","platform":"ios","buildDate":"<ISO8601>","hasIPA":true}
            5. Generate an app icon as icon.png that matches the app's purpose.

            COMPLETION SIGNAL (MANDATORY — the mobile app UI depends on this exact format):
            When the app is built and ready for install, you MUST output this exact HTML comment on its own line:
            <!-- APP_READY slug="<app-slug>" name="<App Display Name>" -->
            Then write a SHORT (2-3 sentence max) summary of what was built. Do NOT dump verbose build logs.
            """.trimIndent()
            // WEBSITE is the only entry that asks for SITE_READY with a url attribute rather than
            // APP_READY with a slug. It names no release folder and no meta.json.
            WEBSITE -> """
            [Target Platform: Website]
            This project must be built as a website and deployed to the appropriate hosting.

            COMPLETION SIGNAL (MANDATORY):
            When deployed, output: <!-- SITE_READY url="<deployed-url>" name="<Site Name>" -->
            Then write a SHORT summary.
            """.trimIndent()
            // The macOS block only asks for an icon in the release folder. It requests no
            // meta.json and gives no build commands.
            MACOS -> """
            [Target Platform: macOS]
            This project must be built as a native macOS application.
            1. Include an app icon as icon.png (512x512 or 1024x1024) in the release folder (~/.devcluster/releases/<app-slug>/icon.png).

            COMPLETION SIGNAL (MANDATORY):
            When built, output: <!-- APP_READY slug="<app-slug>" name="<App Name>" -->
            Then write a SHORT summary.
            """.trimIndent()
            // The Windows meta.json example carries a slug, sets hasIPA to false and has no bundle
            // or application id.
            WINDOWS -> """
            [Target Platform: Windows]
            Build this as a native Windows program. Follow these steps precisely:

            DEVELOPMENT:
            - Prefer C# / .NET (Win32, WinUI 3, or WPF) or a Rust/Win32 stack depending on the app
            - Target Windows 10+ x64. Produce a runnable .exe (and any required DLLs).
            - Write clean, production-quality code.

            DISTRIBUTION (after the program compiles and runs):
            1. Place the .exe (and any required assets) plus an `icon.png` (512x512 or 1024x1024) in `~/.devcluster/releases/<app-slug>/`
            2. Include a `meta.json`:
               {"name":"<App Name>","slug":"<app-slug>","version":"1.0","buildType":"Release","platform":"windows","buildDate":"<ISO8601>","hasIPA":false}

            COMPLETION SIGNAL (MANDATORY):
            When built, output: <!-- APP_READY slug="<app-slug>" name="<App Name>" -->
            Then write a SHORT (2-3 sentence max) summary of what was built. Do NOT dump verbose build logs.
            """.trimIndent()
            // The Android meta.json example uses applicationId and hasAPK true instead of bundleId
            // and hasIPA.
            ANDROID -> """
            [Target Platform: Android]
            Build this as a native Android app. Follow these steps precisely:

            DEVELOPMENT:
            - Kotlin with Jetpack Compose (Material 3), Gradle Kotlin DSL
            - Application ID format: com.example.<app-slug>
            - minSdk 26, targetSdk 35, JDK 17
            - Register a deep link so iMake can detect the app is installed and open it:
              an <intent-filter> with <data android:scheme="com.example.<app-slug>" />

            DISTRIBUTION (after the app compiles and runs):
            1. Build a release APK: ./gradlew assembleRelease
            2. Place the signed APK, a meta.json, and icon.png (512x512+) in ~/.devcluster/releases/<app-slug>/
            3. The meta.json must contain: {"name":"<App Name>","slug":"<app-slug>","applicationId":"com.example.<slug>","version":"1.0","buildType":"Release","platform":"android","buildDate":"<ISO8601>","hasAPK":true}

            COMPLETION SIGNAL (MANDATORY):
            When built, output: <!-- APP_READY slug="<app-slug>" name="<App Name>" -->
            Then write a SHORT (2-3 sentence max) summary of what was built. Do NOT dump verbose build logs.
            """.trimIndent()
        }

    companion object {
        /**
         * The match ignores case and runs in declaration order. A null or unmatched input gives
         * null rather than a default entry, so callers must handle that case.
         */
        fun from(raw: String?): TargetPlatform? = entries.firstOrNull { it.label.equals(raw, true) }
    }
}
