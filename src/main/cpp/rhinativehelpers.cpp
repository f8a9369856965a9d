// rhinativehelpers: native side of com.brilalio.nativeHelper.NativeHelper.
#include <jni.h>

#include <dirent.h>
#include <stdio.h>
#include <sys/stat.h>
#include <time.h>

#include <ftw.h>
#include <string>

static thread_local time_t newestSeen;

static int noteNewest(const char*, const struct stat* st, int, struct FTW*)
{
    if (st->st_mtime > newestSeen)
    {
        newestSeen = st->st_mtime;
    }
    return 0;
}

static int removeEntry(const char* path, const struct stat*, int, struct FTW*)
{
    return remove(path);
}

// Removes each entry directly in cacheDir whose newest modification time, its own or that of
// anything it holds, is older than now minus maxAgeSeconds. A missing cacheDir is no error.
static void cleanBundles(const std::string& cacheDir, long long maxAgeSeconds)
{
    DIR* dir = opendir(cacheDir.c_str());
    if (dir == nullptr)
    {
        return;
    }
    const time_t limit = time(nullptr) - maxAgeSeconds;
    while (struct dirent* entry = readdir(dir))
    {
        const std::string name = entry->d_name;
        if (name == "." || name == "..")
        {
            continue;
        }
        const std::string path = cacheDir + "/" + name;
        newestSeen = 0;
        nftw(path.c_str(), noteNewest, 16, FTW_PHYS);
        if (newestSeen != 0 && newestSeen < limit)
        {
            nftw(path.c_str(), removeEntry, 16, FTW_DEPTH | FTW_PHYS);
        }
    }
    closedir(dir);
}

extern "C" JNIEXPORT void JNICALL
Java_com_brilalio_nativeHelper_NativeHelper_CleanBundles(JNIEnv* env, jclass, jstring cacheDir,
                                                         jstring, jlong maxAgeSeconds)
{
    const char* path = env->GetStringUTFChars(cacheDir, nullptr);
    cleanBundles(path, maxAgeSeconds);
    env->ReleaseStringUTFChars(cacheDir, path);
}
