package net.zalnorio.mobilocker.locker.lock;

/**
 * Empty subclass. Its only job is to give the service a second class name in this package, and all
 * behaviour is inherited.
 */
public class AppLockAccessibilityService extends net.zalnorio.mobilocker.locker.lock.service.AppLockAccessibilityService {

}
